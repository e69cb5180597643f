/*
 * Stores one focus session per account as JSON in private preferences and keeps a wake-up alarm
 * matched to every save. start and pause compute new deadlines or a frozen remaining time, then go
 * through save. When the alarm fires, the receiver calls finish, which marks the session done and
 * notifies. refresh reloads the session, re-arms the alarm and finishes an expired run.
 */
package com.torvivo.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import org.json.JSONObject

object FocusTimer {
    private fun prefs(context: Context) = context.getSharedPreferences("torvivo_focus", Context.MODE_PRIVATE)
    private fun boot(context: Context) =
        Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, 0)

    /**
     * Returns null when nothing is stored or a required key is missing; notified uses optBoolean,
     * so entries without it read as false.
     */
    fun load(context: Context, account: String): FocusSession? = runCatching {
        JSONObject(prefs(context).getString(account, null) ?: return null).run {
            FocusSession(
                getString("id"), getLong("duration"), getLong("remaining"),
                getLong("deadline"), getLong("elapsedDeadline"), getInt("boot"),
                optBoolean("notified")
            )
        }
    }.getOrNull()

    fun left(context: Context, session: FocusSession) =
        session.left(System.currentTimeMillis(), SystemClock.elapsedRealtime(), boot(context))

    fun save(context: Context, account: String, session: FocusSession) {
        // A blank account has no key to store under, so nothing is written or scheduled.
        if (account.isBlank()) return
        prefs(context).edit().putString(
            account,
            JSONObject().put("id", session.id).put("duration", session.duration)
                .put("remaining", session.remaining).put("deadline", session.deadline)
                .put("elapsedDeadline", session.elapsedDeadline).put("boot", session.boot)
                .put("notified", session.notified).toString()
        ).commit()
        // commit writes synchronously, so the alarm is re-armed against state already on disk.
        schedule(context, account, session)
    }

    /**
     * Resumes from remaining, or restarts the full duration when remaining is 0; remaining 600000
     * puts both deadlines 10 minutes ahead, stamped with the current boot count.
     */
    fun start(context: Context, account: String, previous: FocusSession) =
        previous.copy(
            remaining = previous.remaining.takeIf { it > 0 } ?: previous.duration,
            deadline = System.currentTimeMillis() +
                (previous.remaining.takeIf { it > 0 } ?: previous.duration),
            elapsedDeadline = SystemClock.elapsedRealtime() +
                (previous.remaining.takeIf { it > 0 } ?: previous.duration),
            boot = boot(context), notified = false
        ).also { save(context, account, it) }

    /**
     * Zero deadlines mark the session as not running, so left() then returns the frozen remaining.
     */
    fun pause(context: Context, account: String, session: FocusSession) =
        session.copy(remaining = left(context, session), deadline = 0, elapsedDeadline = 0)
            .also { save(context, account, it) }

    fun refresh(context: Context, store: AppStore) {
        val account = shortcutAccount(store)
        val session = load(context, account)
        schedule(context, account, session)
        if (session?.running == true && left(context, session) == 0L) finish(context, store, session)
    }

    /**
     * Request code, target and data URI are fixed, so all accounts share one PendingIntent;
     * FLAG_UPDATE_CURRENT means only the latest account and id reach the receiver.
     */
    private fun pending(context: Context, account: String, session: FocusSession?) =
        PendingIntent.getBroadcast(
            context, 0,
            Intent(context, FocusTimerReceiver::class.java).setData(Uri.parse("torvivo://focus/timer"))
                .putExtra("account", account).putExtra("id", session?.id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    private fun schedule(context: Context, account: String, session: FocusSession?) {
        val alarm = context.getSystemService(AlarmManager::class.java)
        val pending = pending(context, account, session)
        // Cancelling first keeps a paused or switched session from leaving a stale alarm.
        alarm.cancel(pending)
        if (account.isBlank() || session?.running != true) return
        val left = left(context, session)
        // The alarm uses elapsed realtime, like the same-boot branch of left(); a session already
        // at 0 is not re-armed.
        if (left > 0) alarm.setAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + left, pending
        )
    }

    fun finish(context: Context, store: AppStore, session: FocusSession) {
        val account = shortcutAccount(store)
        // A repeated alarm or refresh sees notified and stops; an early alarm with time left does
        // nothing.
        if (account.isBlank() || session.notified || left(context, session) > 0) return
        // Saved before posting, so the session counts as done even when notifications are
        // disallowed.
        save(context, account, session.copy(remaining = 0, deadline = 0, elapsedDeadline = 0, notified = true))
        ReminderScheduler.createChannel(context)
        if (!ReminderScheduler.notificationsAllowed(context)) return
        // The text shows whole minutes: 1500000 / 60000 gives 25.
        val notification = Notification.Builder(context, REMINDER_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("这一段专注，完成了")
            .setContentText("${session.duration / 60_000} 分钟，留给了认真生活的自己。")
            .setContentIntent(shortcutLaunch(context, "timer"))
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_REMINDER)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .build()
        runCatching {
            context.getSystemService(NotificationManager::class.java)
                .notify("focus:$account", 0, notification)
        }
    }
}
