/*
 * Builds the broadcast intents behind habit quick actions and widget paging, and carries them out
 * when QuickActionReceiver delivers them. intent() snapshots the account, today's date, and the
 * habit's id, count, target, unit and cycle into extras. handle() checks those snapshots against
 * the store before acting, so an outdated button does nothing. Completion goes through
 * applyIncrement, which keeps each intent's data URI as a receipt in shared preferences so that
 * replays are ignored. Every handled broadcast ends with a widget refresh and a reminder sync.
 */
package com.torvivo.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

object QuickActions {
    const val COMPLETE = "com.torvivo.app.QUICK_COMPLETE"
    const val SNOOZE = "com.torvivo.app.QUICK_SNOOZE"
    const val PAGE = "com.torvivo.app.WIDGET_PAGE"
    const val REFRESH = "com.torvivo.app.WIDGET_REFRESH"
    const val SNOOZED = "com.torvivo.app.QUICK_SNOOZED"
    /**
     * The SupervisorJob keeps one failed launch from cancelling the others, and handle() runs on
     * the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * The random data URI makes each Intent unequal under Intent.filterEquals. Because pending()
     * always uses request code 0, this keeps FLAG_UPDATE_CURRENT from overwriting the extras of
     * another button's PendingIntent.
     */
    fun intent(context: Context, store: AppStore, habit: Habit, action: String): Intent =
        Intent(context, QuickActionReceiver::class.java)
            .setAction(action)
            .setData(Uri.parse("torvivo://action/${UUID.randomUUID()}"))
            .putExtra("account", shortcutAccount(store))
            .putExtra("date", LocalDate.now().toString())
            .putExtra("habit", habit.id)
            .putExtra("count", store.progressCount(habit.id))
            .putExtra("target", store.targetFor(habit.id))
            .putExtra("unit", habit.unit)
            .putExtra("cycle", habit.cycle)

    fun pending(context: Context, intent: Intent): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    /**
     * Returns true only if every check passes and the stored count rose by exactly one.
     */
    internal fun applyIncrement(context: Context, store: AppStore, intent: Intent): Boolean {
        val account = shortcutAccount(store)
        // An intent built before midnight fails the date check when it is tapped after midnight.
        if (account.isBlank() || account != intent.getStringExtra("account") ||
            intent.getStringExtra("date") != LocalDate.now().toString()
        ) return false
        store.reconcile()
        val habit = store.scheduledHabits().firstOrNull {
            it.id == intent.getStringExtra("habit") && !it.archived && !it.paused
        } ?: return false
        val original = store.progressCount(habit.id)
        // Missing count or target extras read as -1. If the intent snapshot says 2 but the store
        // now holds 3, the action is rejected. A habit that is already completed is also rejected.
        if (original != intent.getIntExtra("count", -1) ||
            store.targetFor(habit.id) != intent.getIntExtra("target", -1) ||
            habit.unit != intent.getStringExtra("unit") ||
            habit.cycle != intent.getStringExtra("cycle") ||
            store.isCompleted(habit.id)
        ) return false
        val receipt = intent.dataString ?: return false
        // Each action URI is honoured only once; receipts older than yesterday are pruned.
        val preference = context.getSharedPreferences("torvivo_private_v1", Context.MODE_PRIVATE)
        // Unparseable stored JSON falls back to an empty object, so earlier receipts are lost.
        val receipts = runCatching {
            JSONObject(preference.getString("platform_receipts", "{}")!!)
        }.getOrElse { JSONObject() }
        if (receipts.has(receipt)) return false
        store.incrementHabit(habit.id, 1)
        // If the increment did not land as exactly one step, no receipt is written.
        if (store.progressCount(habit.id) != original + 1) return false
        // ISO dates compare as strings in date order. A receipt stored today is kept until its
        // date is older than yesterday.
        val cutoff = LocalDate.now().minusDays(1).toString()
        // The keys are copied into a list first, so removing entries does not disturb the
        // iteration.
        receipts.keys().asSequence().toList().filter { receipts.optString(it) < cutoff }
            .forEach(receipts::remove)
        receipts.put(receipt, LocalDate.now().toString())
        // commit() writes synchronously before the method returns true.
        preference.edit().putString("platform_receipts", receipts.toString()).commit()
        return true
    }

    fun handle(context: Context, intent: Intent) {
        val store = PlatformStore.get(context)
        when (intent.action) {
            COMPLETE -> if (applyIncrement(context, store, intent)) {
                store.scheduledHabits().firstOrNull { it.id == intent.getStringExtra("habit") }?.let { habit ->
                    if (store.isCompleted(habit.id)) ReminderScheduler.cancelHabit(context, store, habit.id)
                    else ReminderScheduler.notifyHabit(context, store, habit, "又前进了一小步")
                }
                ShortcutSyncJobs.schedule(context, store)
            }
            // Schedules a copy of the intent, which keeps the same extras and URI, to fire 600,000
            // ms (10 minutes) later as SNOOZED. If that time falls after midnight, the date check
            // rejects it.
            SNOOZE -> validHabit(store, intent)?.let {
                val snooze = Intent(intent).setAction(SNOOZED)
                context.getSystemService(AlarmManager::class.java).setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 10 * 60 * 1000L,
                    pending(context, snooze)
                )
                // validHabit matched this extra against a habit id, so it is non-null here.
                ReminderScheduler.cancelHabit(context, store, intent.getStringExtra("habit")!!)
            }
            SNOOZED -> validHabit(store, intent)?.let {
                ReminderScheduler.notifyHabit(context, store, it, "留给自己的一点时间")
            }
            PAGE -> {
                // Pages are kept per widget id. The step can be negative, and the result is
                // clamped at zero, so page 0 with step -1 stays 0.
                val widget = intent.getIntExtra("widget", 0)
                val preferences = context.getSharedPreferences("torvivo_widgets", Context.MODE_PRIVATE)
                val key = "page:$widget"
                preferences.edit().putInt(
                    key,
                    (preferences.getInt(key, 0) + intent.getIntExtra("step", 1)).coerceAtLeast(0)
                ).apply()
            }
        }
        // Runs for every action, including rejected and unrecognised ones.
        HabitWidget.refresh(context, store)
        ReminderScheduler.sync(context, store)
    }

    /**
     * Repeats the account and date checks but skips the snapshot and receipt checks. Completed
     * habits are excluded.
     */
    private fun validHabit(store: AppStore, intent: Intent): Habit? {
        val account = shortcutAccount(store)
        if (account.isBlank() || account != intent.getStringExtra("account") ||
            intent.getStringExtra("date") != LocalDate.now().toString()
        ) return null
        store.reconcile()
        return store.scheduledHabits().firstOrNull {
            it.id == intent.getStringExtra("habit") && !it.archived && !it.paused && !store.isCompleted(it.id)
        }
    }

    /**
     * done() runs whether handle returns or throws.
     */
    fun receive(context: Context, intent: Intent, done: () -> Unit) {
        scope.launch {
            try {
                handle(context, intent)
            } finally {
                done()
            }
        }
    }
}
