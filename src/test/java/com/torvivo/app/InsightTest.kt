/*
 * Tests the personal AI reviews against a TorvivoServer started per test: daily and weekly
 * reviews, suggestions and how they are decided, review history, plans that change a target,
 * settings, and the home strip. device signs in, turns insights on in the system zone and walks
 * the store clock back ten days. It records one check-in per habit per day through at, then
 * returns to today and syncs, so every review has history to draw on. Tests then render a screen
 * through show and poll text counts with rows, or call store methods and read the server's
 * suggestion history through suggestions.
 */
package com.torvivo.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.torvivo.server.TorvivoServer
import java.time.Clock
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The daily and weekly reviews, their suggestions, history and settings against the server replacement. */
@RunWith(RobolectricTestRunner::class)
// Each screen whole in view, with no scrolling (mainThreadEffects).
@Config(qualifiers = "w400dp-h3000dp")
class InsightTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createComposeRule(mainThreadEffects())
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = TorvivoServer().start()
    /**
     * Captured once per test, so date arithmetic and the store clock use the same zone and the
     * same today.
     */
    private val zone = ZoneId.systemDefault()
    private val today = LocalDate.now(zone)

    @After fun stop() = server.stop()

    /**
     * The clock is fixed at noon of the given day in the test zone, away from either midnight, and
     * reconcile runs after every clock move.
     */
    private fun AppStore.at(day: LocalDate) {
        clock = Clock.fixed(day.atTime(12, 0).atZone(zone).toInstant(), zone)
        reconcile()
    }

    /** Signed in with insights on in this zone; each habit checked in once a day for the last ten days, then synced. */
    private fun device(vararg habits: Habit) = signedIn(register = true).apply {
        // Null means saved; the zone set here is the one the screens and plans below compare dates
        // in.
        assertNull(runBlocking { saveAiSettings(JSONObject().put("enabled", true).put("timezone", zone.id)) })
        at(today.minusDays(10))
        // Starting ten days back puts every check-in day inside the habit's dates.
        habits.forEach { saveHabit(it.copy(startDate = today.minusDays(10).toString())) }
        (10 downTo 1).forEach { back -> at(today.minusDays(back.toLong())); habits.forEach { incrementHabit(it.id, 1) } }
        at(today)
        reduceMotion = true  // the scene banner's endless animation would keep Compose from idling
        assertNull(runBlocking { syncCloud() })
    }

    /**
     * Clears both preference files and signs in as lan; with register false it signs the existing
     * account in again, acting as a second device.
     */
    private fun signedIn(register: Boolean) = run {
        listOf("torvivo_store", "torvivo_private_v1").forEach { context.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit() }
        AppStore(context).apply {
            updateServerUrl(server.url)
            assertNull(runBlocking { signIn("lan", "secret1", register) })
        }
    }

    private fun show(store: AppStore, content: @Composable () -> Unit) =
        rule.setContent { CompositionLocalProvider(LocalAppStore provides store) { content() } }

    /**
     * A count, so zero matches is a valid answer rather than a failure.
     */
    private fun rows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /** The suggestions in the history, newest first: habit and status. */
    private fun suggestions(store: AppStore) = runBlocking { store.insightHistory() }.getJSONArray("suggestions").let { list ->
        (0 until list.length()).map { list.getJSONObject(it).getString("habitTitle") to list.getJSONObject(it).getString("status") }
    }

    @Test fun theDailyReviewShowsItsEvidenceAndAnAcceptedPlanChangesTheTargetFromItsDateUntilCancelled() {
        val habit = Habit(title = "跑步", target = 3, unit = "公里")
        val store = device(habit)
        show(store) { InsightScreen(store, {}) }
        rule.waitUntil(10_000) { rows("查看影响") == 1 }
        // One plan day in the review, yesterday, reached 1 of 3 kilometres, so 33.3% and none
        // completed.
        assertEquals(1, rows("完成 0 / 1 个计划，阶段进度 33.3%"))
        assertEquals(1, rows("33.3%"))
        rule.onNodeWithContentDescription("查看回顾依据").performClick()
        assertEquals(1, rows("1 个计划日完成 0 个，平均进度 33.3%，连续 0 个计划日"))
        assertEquals(1, rows("${today.minusDays(1)}  完成 0 / 1 · 进度 33.3%"))
        assertEquals(1, rows("3 → 1 公里"))

        click("查看影响")
        rule.onNodeWithText("确认调整").performClick()
        // The plan is confirmed to take effect tomorrow.
        rule.waitUntil(10_000) { rows("已确认 · ${today.plusDays(1)} 生效") == 1 }
        // Today keeps the old target of 3, and from tomorrow the plan's 1 applies.
        assertEquals(3, store.targetFor(habit.id, today))
        assertEquals(1, store.targetFor(habit.id, today.plusDays(1)))
        // Accepting only marks the records for sync; the explicit sync below sends them.
        assertTrue(store.syncPending)
        assertNull(runBlocking { store.syncCloud() })
        // The plan came with the records to another device, where it holds from its date on.
        signedIn(register = false).apply {
            assertEquals(3, effectiveHabit(habits.single()).target)
            at(today.plusDays(1))
            assertEquals(1, effectiveHabit(habits.single()).target)
        }

        click("取消")
        rule.waitUntil(10_000) { rows("已取消") == 1 }
        // Cancelling removes the pending plan, and tomorrow's target returns to 3.
        assertNull(store.pendingPlan(store.habits.single()))
        assertEquals(3, store.targetFor(habit.id, today.plusDays(1)))
        // the same goal is proposed at most once a week
        runBlocking { store.streamInsight("daily", force = true) {} }
        // The forced review adds no second suggestion for the same habit; the history still holds
        // the single cancelled one.
        assertEquals(listOf("跑步" to "cancelled"), suggestions(store))
    }

    @Test fun laterPausesASuggestionAndNeverMutesItsHabit() {
        val store = device(Habit(title = "读书", target = 4), Habit(title = "写字", target = 5))
        show(store) { InsightScreen(store, {}) }
        // Two habits with unmet targets give two suggestion cards.
        rule.waitUntil(10_000) { rows("以后再说") == 2 }
        rule.onAllNodesWithText("以后再说")[0].performClick()
        rule.waitUntil(10_000) { rows("暂不调整，先保持原来的节奏") == 1 }
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("不再建议这个目标").performClick()
        rule.waitUntil(10_000) { rows("已关闭这个目标的主动建议") == 1 }
        val decided = listOf("写字" to "muted", "读书" to "declined")
        // Newest first: the later-paused first card is recorded as declined, and the card that was
        // turned off is recorded as muted.
        assertEquals(decided, suggestions(store))
        assertNull(runBlocking { store.refreshAiSettings() })
        // refreshAiSettings reloads the settings from the server, where one muted goal is counted.
        assertEquals(1, store.aiSettings.mutedCount)
        // Made again, the review proposes neither for now.
        runBlocking { store.streamInsight("daily", force = true) {} }
        assertEquals(decided, suggestions(store))
    }

    @Test fun anOlderReviewOpensFromTheHistory() {
        val store = device(Habit(title = "拉伸", target = 2))
        val older = today.minusDays(4).toString()
        // Loading with a date asks for the daily review ending on that date, which also puts it
        // into the history.
        assertEquals(older, runBlocking { store.loadInsight("daily", null, older) }!!.getJSONObject("range").getString("end"))
        show(store) { InsightScreen(store, {}) }
        // The screen opens on the daily review covering yesterday alone.
        rule.waitUntil(10_000) { rows("${today.minusDays(1)} 至 ${today.minusDays(1)}") == 1 }
        // ISO weekday numbers run from Monday = 1 to Sunday = 7, so subtracting today's number
        // lands on the previous Sunday; on a Wednesday, 3 days back. The weekly range is that
        // Sunday less 6 days (its Monday) to the Sunday.
        val lastWeek = today.minusDays(today.dayOfWeek.value.toLong())
        rule.onNodeWithText("周回顾").performClick()
        rule.waitUntil(10_000) { rows("${lastWeek.minusDays(6)} 至 $lastWeek") == 1 }
        rule.onNodeWithContentDescription("回顾历史").performClick()
        rule.waitUntil(10_000) { rows("$older · 日回顾") == 1 }
        click("$older · 日回顾")
        rule.waitUntil(10_000) { rows("$older 至 $older") == 1 }
        assertEquals(0, rows("暂时无法读取回顾"))
    }

    @Test fun settingsTurnInsightsOffAndOnMoveTheTimezoneAndClearPreferences() {
        val store = device(Habit(title = "读书", target = 4))
        val suggestion = runBlocking { store.loadInsight("daily") }!!.getJSONArray("suggestions").getJSONObject(0)
        // Rejecting without later turns the goal off, shown as one closed item in the settings.
        runBlocking { store.decideInsightSuggestion(suggestion.getString("id"), accept = false, later = false) }
        // The first of the two zones that differs from the system zone, so the button offering the
        // phone's zone has something to change.
        val away = listOf("Pacific/Kiritimati", "Pacific/Niue").first { it != zone.id }
        assertNull(runBlocking { store.saveAiSettings(JSONObject().put("timezone", away)) })
        show(store) { AiSettingsScreen(store) {} }
        rule.waitUntil(10_000) { rows("1 项已关闭") == 1 }
        // the switch waits for the settings that the screen loads
        rule.waitUntil(10_000) { rule.onAllNodes(isToggleable() and isEnabled()).fetchSemanticsNodes().size == 1 }

        rule.onNode(isToggleable()).performClick()
        rule.waitUntil(10_000) { rows("个人 AI 回顾已关闭。") == 1 }
        assertFalse(store.aiSettings.enabled)
        rule.onNode(isToggleable()).performClick()
        // Turning insights back on asks for confirmation before it applies.
        rule.onNodeWithText("仍然启用").performClick()
        rule.waitUntil(10_000) { rows("每天与每周，回顾自己的节奏。") == 1 }

        click("改用手机时区：${zone.id}")
        rule.waitUntil(10_000) { store.aiSettings.timezone == zone.id }
        click("恢复建议偏好")
        rule.onNodeWithText("恢复建议").performClick()
        // Restoring preferences brings the closed count to zero.
        rule.waitUntil(10_000) { rows("0 项已关闭") == 1 }
        runBlocking { store.streamInsight("daily", force = true) {} }
        // The history keeps the muted status, and the forced review adds no new suggestion for the
        // habit.
        assertEquals(listOf("读书" to "muted"), suggestions(store))
    }

    @Test fun theHomeStripComesBackAfterARestartAndHidesForTheDay() {
        // Held in Compose state, so assigning a new store recomposes the content with it.
        var store by mutableStateOf(device(Habit(title = "喝水", target = 2)))
        show(store) { CloudSyncEffect(store); AiHomeStrip(store, today) {} }
        // Target 2 with one check-in yesterday gives 50%.
        rule.waitUntil(10_000) { rows("完成 0 / 1 个计划，阶段进度 50%") == 1 }
        // the app starts again on the saved session
        store = AppStore(context)
        rule.waitUntil(10_000) { rows("完成 0 / 1 个计划，阶段进度 50%") == 1 && store.aiSettings.enabled }
        rule.onNodeWithContentDescription("今天不再显示").performClick()
        rule.waitUntil(10_000) { rows("昨日回顾") == 0 }
        // Hiding records the server's current date as the hidden date, so the strip stays hidden
        // for that day.
        assertEquals(store.aiSettings.serverDate, store.aiSettings.homeHiddenDate)
    }
}
