/*
 * Renders the home-screen habit widget from an AppStore and keeps every placed instance in step
 * with it. The framework callbacks call refresh, which reconciles the store, renders each widget
 * id at its own minimum height and sets an alarm to redraw when the day changes. render chooses a
 * one-row compact layout or a two-row layout, pages through the day's active habits, and wires
 * taps either to launch shortcuts or to broadcasts for QuickActionReceiver. Each widget's page is
 * kept in shared preferences: render clamps it and writes it back, and onDeleted removes it.
 */
package com.torvivo.app

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.RemoteViews
import java.time.LocalDate
import java.time.ZoneId

/**
 * Page positions are stored per widget id under "page:<id>" in the "torvivo_widgets" preferences.
 */
class HabitWidget : AppWidgetProvider() {
    /**
     * Redraws every placed instance, not only appWidgetIds, because refresh looks up all ids
     * itself.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        refresh(context, PlatformStore.get(context))
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        refresh(context, PlatformStore.get(context))
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Removes the stored page of each deleted widget, so no entry is left for ids that no
        // longer exist.
        context.getSharedPreferences("torvivo_widgets", Context.MODE_PRIVATE).edit().apply {
            appWidgetIds.forEach { remove("page:$it") }
        }.apply()
    }

    companion object {
        /**
         * With no placed widgets it returns before reconciling the store or setting the day-change
         * alarm. Otherwise it renders every instance and then sets the alarm.
         */
        fun refresh(context: Context, store: AppStore) {
            val manager = context.getSystemService(AppWidgetManager::class.java)
            val component = ComponentName(context, HabitWidget::class.java)
            val ids = manager.getAppWidgetIds(component)
            if (ids.isEmpty()) return
            store.reconcile()
            ids.forEach { id ->
                val height = manager.getAppWidgetOptions(id).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180)
                manager.updateAppWidget(id, render(context, store, id, height))
            }
            // Refresh again at the start of the next day
            val nextMidnight = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            // The fixed data URI keeps this intent apart from the paging intents that go to the
            // same receiver, because Intent matching for PendingIntents compares data.
            val refreshIntent = Intent(context, QuickActionReceiver::class.java)
                .setAction(QuickActions.REFRESH)
                .setData(Uri.parse("torvivo://widget/new-day"))
            context.getSystemService(AlarmManager::class.java).setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, nextMidnight, QuickActions.pending(context, refreshIntent)
            )
        }

        /**
         * Builds the views for one widget without pushing them, so the caller decides when to call
         * updateAppWidget. A signed-out user gets no habits.
         */
        internal fun render(context: Context, store: AppStore, widgetId: Int, heightDp: Int = 180): RemoteViews {
            val habits = if (store.currentUser == null) emptyList() else
                store.scheduledHabits().filterNot { it.paused || it.archived }
            val remaining = habits.count { !store.isCompleted(it.id) }
            val prefs = context.getSharedPreferences("torvivo_widgets", Context.MODE_PRIVATE)
            val account = shortcutAccount(store)
            // If the shortcut account differs from the stored one, every stored page position is
            // cleared before the new account is saved, so paging never carries over between
            // accounts.
            if (prefs.getString("account", null) != account) prefs.edit().clear().putString("account", account).apply()
            val fontScale = context.resources.configuration.fontScale.coerceAtLeast(1f)
            // Height is divided by font scale, which is floored at 1. For example, 250 dp at scale
            // 1.3 gives about 192, which is below 220, so the compact layout is used.
            val compact = heightDp / fontScale < 220f
            val pageSize = if (compact) 1 else 2
            // Ceiling division floored at 1. Three habits at two per page give (3 + 1) / 2 = 2
            // pages, and no habits still give one page, so the clamp below has a valid range.
            val pages = ((habits.size + pageSize - 1) / pageSize).coerceAtLeast(1)
            // A stored page past the end, left after habits were removed or the layout became
            // compact, is pulled back to the last page and saved.
            val requestedPage = prefs.getInt("page:$widgetId", 0).coerceIn(0, pages - 1)
            prefs.edit().putInt("page:$widgetId", requestedPage).apply()
            val views = RemoteViews(context.packageName, if (compact) R.layout.habit_widget_compact else R.layout.habit_widget)
            if (compact && fontScale > 1.5f) {
                val padding = (6 * context.resources.displayMetrics.density).toInt()
                views.setViewPadding(R.id.widget_compact_root, padding, 0, padding, 0)
            }
            views.setTextViewText(
                R.id.widget_title,
                when {
                    store.currentUser == null -> "登录，继续小步"
                    // The all-done title needs a non-empty list, so a user with nothing scheduled
                    // gets the remaining-count title showing 0.
                    remaining == 0 && habits.isNotEmpty() -> if (compact) "今日完成 ✓" else "今天的小步都完成了"
                    compact -> "还剩 $remaining 项"
                    else -> "今天还剩 $remaining 项"
                }
            )
            views.setTextViewText(R.id.widget_subtitle, "今天也在慢慢长大")
            views.setViewVisibility(R.id.widget_subtitle, if (fontScale > 1.5f) android.view.View.GONE else android.view.View.VISIBLE)
            views.setOnClickPendingIntent(R.id.widget_header, shortcutLaunch(context, "today"))
            views.setOnClickPendingIntent(R.id.widget_add, shortcutLaunch(context, "add"))
            views.setTextViewText(R.id.widget_empty, if (store.currentUser == null) "打开小步登录" else "给今天种下一颗小目标")
            views.setViewVisibility(R.id.widget_empty, if (habits.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE)
            views.setOnClickPendingIntent(R.id.widget_empty, shortcutLaunch(context, if (store.currentUser == null) "today" else "add"))
            val rowIds = listOf(
                intArrayOf(R.id.widget_row1, R.id.widget_plant1, R.id.widget_text1, R.id.widget_progress1, R.id.widget_check1),
                intArrayOf(R.id.widget_row2, R.id.widget_plant2, R.id.widget_text2, R.id.widget_progress2, R.id.widget_check2)
            )
            val plantStages = intArrayOf(
                R.drawable.widget_plant_stage_0, R.drawable.widget_plant_stage_1,
                R.drawable.widget_plant_stage_2, R.drawable.widget_plant_stage_3,
                R.drawable.widget_plant_stage_4
            )
            val stageLabels = listOf("种子", "萌芽", "舒展", "含苞", "开花")
            rowIds.forEachIndexed { index, (row, plant, title, progress, check) ->
                val habit = if (index < pageSize) habits.getOrNull(requestedPage * pageSize + index) else null
                views.setViewVisibility(row, if (habit == null) android.view.View.GONE else android.view.View.VISIBLE)
                if (habit != null) {
                    val done = store.isCompleted(habit.id)
                    val count = store.progressCount(habit.id)
                    val target = store.targetFor(habit.id).coerceAtLeast(1)
                    // A completed habit shows stage 4. Otherwise, count 2 of target 5 gives 2 * 3
                    // / 5 + 1 = 2, and count 5 of 5 not yet marked done gives 4, which is clamped
                    // to 3.
                    val stage = when {
                        done -> 4
                        count == 0 -> 0
                        else -> ((count * 3 / target) + 1).coerceIn(1, 3)
                    }
                    views.setImageViewResource(plant, plantStages[stage])
                    views.setContentDescription(plant, "${habit.title} · ${stageLabels[stage]}")
                    views.setTextViewText(title, habit.title)
                    views.setTextViewText(progress, "${if (habit.cycle == "weekly") "本周 " else ""}$count/$target ${habit.unit}")
                    views.setOnClickPendingIntent(plant, shortcutLaunch(context, "quick"))
                    views.setOnClickPendingIntent(title, shortcutLaunch(context, "quick"))
                    views.setOnClickPendingIntent(progress, shortcutLaunch(context, "quick"))
                    views.setTextViewText(check, if (done) "✓" else "+1")
                    // A finished check is disabled and gets no complete action below.
                    views.setBoolean(check, "setEnabled", !done)
                    views.setContentDescription(check, "${habit.title}${if (done) "已完成" else "增加 1 ${habit.unit}"}")
                    if (!done) views.setOnClickPendingIntent(check, QuickActions.pending(context, QuickActions.intent(context, store, habit, QuickActions.COMPLETE)))
                }
            }
            views.setTextViewText(R.id.widget_page, "${requestedPage + 1}/$pages")
            views.setViewVisibility(R.id.widget_paging, if (pages > 1) android.view.View.VISIBLE else android.view.View.GONE)
            // Both buttons use one action. The widget id and step go into the extras and also into
            // the data URI, which keeps each widget's two buttons as separate PendingIntents.
            listOf(R.id.widget_previous to -1, R.id.widget_next to 1).forEach { (viewId, direction) ->
                val pageIntent = Intent(context, QuickActionReceiver::class.java)
                    .setAction(QuickActions.PAGE)
                    .setData(Uri.parse("torvivo://widget/$widgetId/page/$direction"))
                    .putExtra("widget", widgetId)
                    .putExtra("step", direction)
                views.setOnClickPendingIntent(viewId, QuickActions.pending(context, pageIntent))
                // Previous is enabled only after page 0, and next only before the last page.
                views.setBoolean(viewId, "setEnabled", if (direction < 0) requestedPage > 0 else requestedPage < pages - 1)
            }
            return views
        }
    }
}
