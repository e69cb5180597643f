/*
 * Compose tests over the profile screen, the effort history, the reward sheet and the focus timer,
 * each given an AppStore through LocalAppStore by show(). Most tests build an AppStore straight on
 * the app context, and storeWithEffort gives it a balance of 10 from one check-in of a habit
 * rewarding 10. The focus-timer test also starts a test server and sets the PlatformStore
 * singleton, so the alarm's receiver finds the same store. It moves the Robolectric system clock
 * and the compose main clock separately: the first for the timer's time, the second so the screen
 * redraws.
 */
package com.torvivo.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.torvivo.server.TorvivoServer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** The profile tab, the effort history, the reward shop and the focus timer. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * A default rule without mainThreadEffects, since the tests here scroll with performScrollTo.
     */
    @get:Rule val rule = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun show(store: AppStore, content: @Composable () -> Unit) =
        rule.setContent { CompositionLocalProvider(LocalAppStore provides store, content = content) }

    private fun rows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    /** A store whose balance is 10 from one check-in of "读书". */
    private fun storeWithEffort() = AppStore(context).apply {
        val habit = Habit(title = "读书", reward = 10)
        saveHabit(habit)
        incrementHabit(habit.id, 1)
    }

    @Test fun theThemeOutlivesARestartAndTheSignInEntryOpensTheLoginPage() {
        // the scene stands still, so that the screen gets idle
        val store = AppStore(context).apply { reduceMotion = true }
        show(store) { ProfileScreen(store, {}, {}, {}, {}) }
        rule.onNodeWithText("雨后荷塘").performScrollTo().performClick()
        // A second AppStore reads the theme saved by the first, which stands in for a restart.
        assertEquals("rain", AppStore(context).theme)
        rule.onNodeWithText("登录或注册").performScrollTo().performClick()
        rule.onNodeWithText("登录小步").assertExists()
    }

    @Test fun theEffortHistoryListsACheckInAndARedemption() {
        val store = storeWithEffort()
        store.saveReward(Reward(title = "看电影", cost = 4))
        // A null result from redeemReward means the redemption went through, leaving 10 − 4 = 6.
        assertNull(store.redeemReward(store.rewards.single().id))
        show(store) { EffortScreen(store, {}, {}) }
        assertEquals(1, rows("6 分"))
        // The totals show what was earned and what was spent apart from the balance.
        assertEquals(1, rows("累计获得 10 · 已兑换 4"))
        assertEquals(listOf(1, 1), listOf("看电影", "-4").map(::rows))
        // The check-in row lies further down the history, so the scrollable list is scrolled to it
        // before the habit's name is counted.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("+10"))
        assertEquals(1, rows("读书"))
    }

    @Test fun aRewardIsAddedEditedRedeemedRefusedAndRemoved() {
        val store = storeWithEffort()
        show(store) { RewardGardenSheet(store) {} }
        rule.onNodeWithText("新增奖励").performScrollTo().performClick()
        rule.onNodeWithText("奖励名称").performTextReplacement("看电影")
        rule.onNodeWithText("所需努力值").performTextReplacement("8")
        rule.onNodeWithText("保存").performClick()
        rule.onNodeWithContentDescription("Edit Reward").performClick()
        rule.onNodeWithText("奖励名称").performTextReplacement("看场电影")
        rule.onNodeWithText("保存").performClick()
        // The edit kept the cost of 8 and changed only the title, with no second reward added.
        assertEquals(listOf("看场电影" to 8), store.rewards.map { it.title to it.cost })
        rule.onNodeWithText("兑换这份奖励").performScrollTo().performClick()
        rule.onNodeWithText("确认兑换").performClick()
        // Redeeming 8 from a balance of 10 leaves 2.
        assertEquals(2, store.effortBalance)
        // 2 left of 8: the shop says what is missing and will not redeem
        assertEquals(1, rows("还差 6 努力值"))
        rule.onNodeWithText("兑换这份奖励").assertIsNotEnabled()
        rule.onNodeWithContentDescription("Delete Reward").performClick()
        rule.onNodeWithText("移除").performClick()
        assertTrue(store.rewards.isEmpty())
        // Removing the reward keeps its redemption record.
        assertEquals(1, store.redemptions.size)
    }

    @Test fun theFocusTimerPausesKeepingItsTimeAndFinishesOnItsAlarm() {
        val server = TorvivoServer().start()
        try {
            val store = AppStore(context).apply { updateServerUrl(server.url) }
            // the receiver reaches the store through PlatformStore, as in the app
            PlatformStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, store)
            show(store) { FocusTimerScreen(store) {} }
            // Signed out, the timer asks for a sign-in first; signing in afterwards lets the start
            // button work.
            assertEquals(1, rows("登录后再开始专注"))
            assertNull(runBlocking { store.signIn("mei", "secret1", true) })
            rule.onNodeWithText("开始专注").performClick()
            ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
            // The compose clock moves a little over a second, so the screen ticks once and reads
            // the new system time.
            rule.mainClock.advanceTimeBy(1_100)
            // 20:00 is left after five minutes, which makes the session 25 minutes long.
            rule.onNodeWithText("20:00").assertExists()
            rule.onNodeWithText("暂停").performClick()
            ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
            rule.mainClock.advanceTimeBy(1_100)
            // Five more minutes pass while paused, but the remaining time stays at 20:00.
            assertEquals(listOf(1, 1), listOf("20:00", "已暂停").map(::rows))

            rule.onNodeWithText("继续").performClick()
            val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
            // On resume the finish alarm is set against elapsedRealtime 20 minutes ahead,
            // 1,200,000 ms, allowing up to one second of test run time.
            assertTrue(alarm.triggerAtTime - SystemClock.elapsedRealtime() in 1_199_000..1_200_000)
            ShadowSystemClock.advanceBy(Duration.ofMinutes(20))
            alarm.operation!!.send()
            // Sending the alarm's PendingIntent reaches the receiver, which posts the notification
            // once the main looper is idled.
            shadowOf(context.mainLooper).idle()
            val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
            assertEquals(listOf("这一段专注，完成了"), posted.map { it.extras.getString("android.title") })
            rule.mainClock.advanceTimeBy(1_100)
            assertEquals(listOf(1, 1), listOf("这一段专注，完成了", "再来一段").map(::rows))
        } finally {
            // The server is stopped even if an assertion fails.
            server.stop()
        }
    }
}


