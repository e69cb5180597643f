package com.torvivo.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.torvivo.server.TorvivoServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host here: MainActivity under Robolectric, pointed at the server
 * replacement (the one given by -Dserver.url, else one started in-process), and saves a screenshot
 * of the first screen as target/screenshots/start.png. Not part of the test suite (README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test fun start() {
        val given = System.getProperty("server.url")?.takeIf { it.isNotBlank() }
        val server = if (given == null) TorvivoServer().start() else null
        val url = given ?: server!!.url
        val context: Context = ApplicationProvider.getApplicationContext()
        // The address the login page stores (torvivo_private_v1 / server_url).
        context.getSharedPreferences("torvivo_private_v1", Context.MODE_PRIVATE).edit().putString("server_url", url).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)) }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshots/start.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The app runs against $url; its first screen is in ${file.absolutePath}")
        server?.stop()
    }
}
