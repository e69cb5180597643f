/*
 * Holds one celebration as Compose state; each show replaces it with a newly numbered event.
 */
package com.torvivo.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Represents celebration controller state. */
class CelebrationController {
    private var serial = 0L
    var event by mutableStateOf<Celebration?>(null)
        private set
    fun show(kind: String, title: String, detail: String = "") {
        event = Celebration(++serial, kind, title, detail)
    }
    fun clear(id: Long) {
        // A stale id from an event that was already replaced leaves the newer event showing.
        if (event?.id == id) event = null
    }
}
