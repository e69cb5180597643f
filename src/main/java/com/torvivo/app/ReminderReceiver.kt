/*
 * Passes each received broadcast to ReminderScheduler.handle and discards any exception it throws.
 */
package com.torvivo.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        runCatching { ReminderScheduler.handle(context, intent) }
    }
}
