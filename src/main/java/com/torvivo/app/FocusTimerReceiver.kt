/*
 * Handles the focus alarm: it acts only when the intent's account is the current shortcut account
 * and its id matches the stored session, then finishes it.
 */
package com.torvivo.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class FocusTimerReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val store = PlatformStore.get(context)
        val account = shortcutAccount(store)
        if (account.isBlank() || intent.getStringExtra("account") != account) return
        val session = FocusTimer.load(context, account) ?: return
        if (session.id == intent.getStringExtra("id")) FocusTimer.finish(context, store, session)
    }
}
