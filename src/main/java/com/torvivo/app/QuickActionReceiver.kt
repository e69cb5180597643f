package com.torvivo.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class QuickActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Keep the broadcast alive until the action reports completion.
        val pending = goAsync()
        // QuickActions must invoke the callback exactly once; a second finish() throws.
        QuickActions.receive(context.applicationContext, intent) { pending.finish() }
    }
}
