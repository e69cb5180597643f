/*
 * Hosts the Compose app and turns launch and new intents into a one-shot navigation request, kept
 * in Compose state alongside a visit counter; TorvivoApp's callback clears it after use.
 */
package com.torvivo.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity() {
    // Mutating the Intent in onNewIntent does not notify Compose. Keep the
    // one-shot navigation request in state so the composable root reacts.
    internal var destination by mutableStateOf<String?>(null)
    /**
     * Bumped on every new intent so a repeated identical destination still counts as a new visit.
     */
    internal var destinationVisit by mutableIntStateOf(0)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val store = PlatformStore.get(applicationContext)
        // A restored activity starts with null so the original launch shortcut is not replayed.
        destination = if (savedInstanceState == null) shortcutDestination(intent) else null
        setContent {
            TorvivoApp(store, destination, destinationVisit) { destination = null }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        destination = shortcutDestination(intent)
        destinationVisit += 1
    }
}
