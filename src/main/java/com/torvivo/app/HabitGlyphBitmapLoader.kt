package com.torvivo.app

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Loads a habit glyph and decodes it, or returns null when the bytes are not an image. */
suspend fun AppStore.loadHabitGlyph(name: String): ImageBitmap? {
    val bytes = loadIcon(name)
    // decodeByteArray yields null for undecodable bytes, which becomes this function's null
    // result.
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
}
