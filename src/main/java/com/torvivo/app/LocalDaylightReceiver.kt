/*
 * Receives the clock and time-zone broadcasts registered by rememberLocalDaylight and recomputes
 * the shared daylight state from the current local time, ignoring the intent.
 */
package com.torvivo.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import java.time.LocalTime

internal class LocalDaylightReceiver(
    private val daylight: MutableState<SceneDaylight>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        daylight.value = daylightAt(LocalTime.now())
    }
}
