/*
 * Exercises the app's platform entry points under Robolectric against a local test server:
 * reminder alarms and their notification actions, the home-screen widget, and two JobScheduler
 * jobs. Each test first calls device(), which wipes the app's preference files, resets the
 * PlatformStore singleton, points it at the server and signs in. Receivers and jobs that look the
 * store up through PlatformStore therefore see the same signed-in account as the test. Work is
 * triggered by firing shadow alarms, sending PendingIntents or clicking widget views, then idling
 * the main looper before asserting. Jobs are started by hand through runJob, which polls until the
 * job reports that it has finished.
 */
package com.torvivo.app

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.os.PersistableBundle
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.torvivo.server.TorvivoServer
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Reminders, quick actions, the home-screen widget and the background jobs, through the manifest's receivers. */
@RunWith(RobolectricTestRunner::class)
class PlatformJobsTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, and stop()
     * closes it afterwards.
     */
    private val server = TorvivoServer().start()
    /**
     * A getter rather than a stored value, so the shadow is looked up on each access.
     */
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    @After fun stop() = server.stop()

    /** A new install signed in; the receivers and jobs reach the same store through PlatformStore. */
    private fun device(): AppStore {
        // commit() writes synchronously, so the files are empty before any store reads them.
        listOf("torvivo_store", "torvivo_private_v1", "torvivo_widgets", "torvivo_platform").forEach {
            context.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit()
        }
        // Nulls the static field named instance by reflection, so PlatformStore.get below builds a
        // new store over the just-cleared files instead of returning one held from an earlier
        // test.
        PlatformStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        return PlatformStore.get(context).apply {
            updateServerUrl(server.url)
            // signIn is a suspend call, so runBlocking waits for it; a null result is what the
            // test takes as a successful sign-in.
            assertNull(runBlocking { signIn("mei", "secret1", true) })
        }
    }

    /**
     * Runs every task queued on the main looper, so the work posted by receivers and click
     * handlers is done before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun until(condition: () -> Boolean) {
        // The condition is checked before each wait, so a true condition returns at once;
        // otherwise the loop runs up to 500 rounds of 20 ms sleeps plus idling, about ten seconds,
        // before failing.
        repeat(500) { if (condition()) return; Thread.sleep(20); idle() }
        throw AssertionError("timed out")
    }

    /** Runs a job service once, as the system would, until it reports it is finished. */
    private fun <T : JobService> runJob(type: Class<T>, id: Int) {
        val job = Robolectric.buildService(type).create().get()
        // The parameters carry only the job id; the other arguments are empty bundles, nulls, zero
        // and false.
        job.onStartJob(JobParameters(null, null, id, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null))
        // The job may call jobFinished from another thread, so the test polls the shadow's
        // finished flag instead of asserting right away.
        until { shadowOf(job).isJobFinished }
    }

    private fun text(notification: Notification) = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test fun aReminderFiresAtItsTimeAndItsActionsCompleteOnceOrSnooze() {
        val store = device()
        // Truncating to the minute makes the stored reminderTime read like "09:35" and puts the
        // expected trigger exactly on a minute boundary.
        val at = LocalDateTime.now().plusMinutes(5).truncatedTo(ChronoUnit.MINUTES)
        val habit = Habit(title = "喝水", subtitle = "一杯温水", target = 3, reminderTime = at.toLocalTime().toString())
        store.saveHabit(habit)
        ReminderScheduler.sync(context, store)
        // Alarms are told apart by the component of their PendingIntent; single fails if no
        // reminder alarm, or more than one, was scheduled.
        val reminder = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.component?.className == ReminderReceiver::class.java.name }
        assertEquals(at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), reminder.triggerAtTime)

        alarms.fireAlarm(reminder); idle()
        // Notifications are posted under a tag made of the account and the habit id, with id 0.
        val tag = "habit:${shortcutAccount(store)}:${habit.id}"
        val posted = notifications.getNotification(tag, 0)
        assertEquals("到「喝水」的时间啦", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("一杯温水 · 0/3 次", text(posted))
        assertEquals(listOf("完成 +1", "稍后 10 分钟"), posted.actions.map { it.title.toString() })

        // "complete" adds one; sent again after the count went back, its receipt refuses it
        val complete = posted.actions[0].actionIntent
        complete.send(); idle()
        assertEquals(1, store.progressCount(habit.id))
        assertEquals("又前进了一小步 · 1/3 次", text(notifications.getNotification(tag, 0)))
        store.incrementHabit(habit.id, -1)
        // The same PendingIntent is sent again after the count was put back to 0; the count stays
        // at 0, so each complete action counts only once.
        complete.send(); idle()
        assertEquals(0, store.progressCount(habit.id))

        // "snooze" takes the notification away and posts it again 10 minutes later
        val before = System.currentTimeMillis()
        notifications.getNotification(tag, 0).actions[1].actionIntent.send(); idle()
        assertNull(notifications.getNotification(tag, 0))
        val snoozed = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == QuickActions.SNOOZED }
        assertTrue(snoozed.triggerAtTime - before in 600_000L..605_000L)
        alarms.fireAlarm(snoozed); idle()
        // Reposted with 0/3, since the refused second complete left the count at 0.
        assertEquals("留给自己的一点时间 · 0/3 次", text(notifications.getNotification(tag, 0)))
    }

    @Test fun theWidgetShowsTheDaysHabitsChecksInPagesAndOpensTheApp() {
        val store = device()
        val manager = AppWidgetManager.getInstance(context)
        // The shadow rebuilds the views on every update, so getViewFor shows the latest
        // RemoteViews rather than updates applied onto old views.
        val widgets = shadowOf(manager).apply { setAlwaysRecreateViewsDuringUpdate(true) }
        val id = widgets.createWidget(HabitWidget::class.java, R.layout.habit_widget)
        // Looked up again on each call, so every assertion reads the view as drawn by the latest
        // update.
        fun view(viewId: Int) = widgets.getViewFor(id).findViewById<View>(viewId)
        fun text(viewId: Int) = (view(viewId) as TextView).text.toString()
        fun opened(viewId: Int): String? {
            view(viewId).performClick(); idle()
            // shortcutDestination turns the started activity into a destination name, so each tap
            // is checked by name.
            return shortcutDestination(shadowOf(context).nextStartedActivity)
        }

        assertEquals(View.VISIBLE, view(R.id.widget_empty).visibility)
        assertEquals("给今天种下一颗小目标", text(R.id.widget_empty))
        assertEquals("add", opened(R.id.widget_empty))

        val read = Habit(title = "阅读", target = 3, unit = "页")
        val water = Habit(title = "喝水")
        listOf(read, water, Habit(title = "拉伸")).forEach(store::saveHabit)
        store.incrementHabit(read.id, 1)
        // read has one of three done, so its row below shows 1/3 with its unit.
        HabitWidget.refresh(context, store)
        // compact (the default height): one habit a page
        assertEquals("还剩 3 项", text(R.id.widget_title))
        assertEquals("1/3", text(R.id.widget_page))
        // One habit a page makes three pages for three habits, so the second row stays hidden.
        assertEquals(View.GONE, view(R.id.widget_row2).visibility)
        // full when the widget is tall enough: two a page
        manager.updateAppWidgetOptions(id, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 300) })
        assertEquals("今天还剩 3 项", text(R.id.widget_title))
        assertEquals(View.GONE, view(R.id.widget_empty).visibility)
        assertEquals(listOf("阅读", "喝水"), listOf(text(R.id.widget_text1), text(R.id.widget_text2)))
        assertEquals("1/3 页", text(R.id.widget_progress1))
        assertEquals("阅读 · 舒展", view(R.id.widget_plant1).contentDescription)

        // One tap on water's check completes it, so the remaining count drops from 3 to 2.
        view(R.id.widget_check2).performClick(); idle()
        assertTrue(store.isCompleted(water.id))
        assertEquals("✓", text(R.id.widget_check2))
        assertEquals("喝水 · 开花", view(R.id.widget_plant2).contentDescription)
        assertEquals("今天还剩 2 项", text(R.id.widget_title))

        // Page two holds only the third habit; previous goes back to the first page.
        view(R.id.widget_next).performClick(); idle()
        assertEquals("2/2", text(R.id.widget_page))
        assertEquals("拉伸", text(R.id.widget_text1))
        view(R.id.widget_previous).performClick(); idle()
        assertEquals("阅读", text(R.id.widget_text1))

        assertEquals("today", opened(R.id.widget_header))
        assertEquals("add", opened(R.id.widget_add))
        assertEquals("quick", opened(R.id.widget_text1))

        // at midnight it draws itself again
        val midnight = alarms.scheduledAlarms.last { shadowOf(it.operation).savedIntent.action == QuickActions.REFRESH }
        assertEquals(LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), midnight.triggerAtTime)
        // A habit saved without calling refresh: only the fired alarm can redraw the widget, and
        // the count goes from 2 back to 3.
        store.saveHabit(Habit(title = "早睡"))
        alarms.fireAlarm(midnight); idle()
        assertEquals("今天还剩 3 项", text(R.id.widget_title))

        store.signOut()
        HabitWidget.refresh(context, store)
        assertEquals("登录，继续小步", text(R.id.widget_title))
        assertEquals(View.GONE, view(R.id.widget_row1).visibility)
    }

    @Test fun theSyncJobUploadsACheckInMadeFromTheWidget() {
        val store = device()
        val habit = Habit(title = "喝水", target = 2)
        store.saveHabit(habit)
        val widgets = shadowOf(AppWidgetManager.getInstance(context)).apply { setAlwaysRecreateViewsDuringUpdate(true) }
        val id = widgets.createWidget(HabitWidget::class.java, R.layout.habit_widget)
        // A check-in from the widget is expected to schedule the sync job under id 4002, which
        // runJob then starts.
        widgets.getViewFor(id).findViewById<View>(R.id.widget_check1).performClick(); idle()
        assertNotNull(context.getSystemService(JobScheduler::class.java).getPendingJob(4002))

        runJob(ShortcutSyncJob::class.java, 4002)
        // The server keeps each profile under the user's online id as a pair; only the second
        // part, the profile JSON, is read.
        val (_, profile) = server.profiles.getValue(store.onlineUserId!!)
        // Today's entry in dailyCounts holds the habit's count under the habit id.
        assertEquals(1, profile.getJSONObject("dailyCounts").getJSONObject(LocalDate.now().toString()).getInt(habit.id))
        assertEquals(1, server.progress.getValue(store.onlineUserId!!).getJSONArray("tasks").getJSONObject(0).getInt("current"))
        assertTrue(!store.syncPending)
    }

    @Test fun theTeamJobPostsEachUnreadNoticeOnce() {
        val store = device()
        // A team of one completes two goals; the second notice is read already.
        runBlocking {
            store.createTeam("晨跑团", "每天跑一点", "")
            val team = store.teams.single()
            listOf("早起", "喝水").forEach { title ->
                store.createTeamGoal(team.id, title, "", 1, "次", "", "spark", 0, "anytime", "daily", (1..7).toSet(), "", "", 0, 10, 0, "", false)
                // In a team of one, setting the goal's progress to 1 completes it for everyone,
                // which produces a notice.
                store.setTeamGoalProgress(team.id, store.teams.single().goals.last().id, 1)
            }
            store.refreshNotifications()
            // Only the second goal's notice is marked read, leaving one unread.
            store.markNotificationRead(store.notifications.first { "喝水" in it.text }.id)
        }
        // Passing whether a user is signed in; true here, so job 4001 is expected to be pending.
        TeamReminderJobs.sync(context, store.onlineUserId != null)
        assertNotNull(context.getSystemService(JobScheduler::class.java).getPendingJob(4001))
        // The job is run twice; a single posted notification proves the unread notice is posted
        // once and the read one never.
        repeat(2) { runJob(TeamReminderJob::class.java, 4001) }
        val posted = notifications.allNotifications.single()
        assertEquals("小队又前进了一步", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("「晨跑团」的目标「早起」全员完成啦", text(posted))
    }
}
