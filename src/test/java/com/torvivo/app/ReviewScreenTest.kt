/*
 * Checks the review screen's rates and shared summary against check-ins placed on chosen days.
 * at() fixes the store's clock to noon of a given day and runs reconcile, so the records made
 * after it fall on that day. The test signs in to a test server for the motivation line, renders
 * ReviewScreen for the Wednesday, and reads both the shown rates and the text of the share intent
 * for each period tab. Effects run on mainThreadEffects, with a tall screen so nothing needs
 * scrolling.
 */
package com.torvivo.app

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.torvivo.server.TorvivoServer
import java.time.Clock
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The review tab: week, month and year figures from the local records, goals, sharing and the motivation line. */
@RunWith(RobolectricTestRunner::class)
// Each screen whole in view, with no scrolling (mainThreadEffects).
@Config(qualifiers = "w400dp-h3000dp")
class ReviewScreenTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createComposeRule(mainThreadEffects())
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = TorvivoServer().start()

    @After fun stop() = server.stop()

    private fun AppStore.at(day: LocalDate) {
        // A fixed clock in the system zone makes every later record and reading use that day,
        // until at is called again.
        clock = Clock.fixed(day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault())
        reconcile()
    }

    private fun rows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    private fun shared(): String? {
        rule.onNodeWithContentDescription("分享").performClick()
        // Sharing starts a chooser; the shared text sits in the intent wrapped inside it, and
        // shared() returns null if that text is absent.
        val chooser = shadowOf(context as Application).nextStartedActivity
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.getStringExtra(Intent.EXTRA_TEXT)
    }

    @Test fun theRatesShownMatchTheCheckInsOfSeveralDays() {
        // A Monday ahead whose week stays in one month.
        val monday = generateSequence(LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY))) { it.plusWeeks(1) }.first { it.dayOfMonth <= 26 }
        val wednesday = monday.plusDays(2)
        val store = AppStore(context).apply {
            updateServerUrl(server.url)
            assertNull(runBlocking { signIn("yu", "secret1", true) })
            // Signed in first, then the clock moves to Monday, so the habits below start on that
            // date.
            at(monday)
            reduceMotion = true
        }
        val water = Habit(title = "喝水", target = 2, startDate = monday.toString())
        val reading = Habit(title = "读书", unit = "页", totalGoal = 10, startDate = monday.toString())
        store.saveHabit(water); store.saveHabit(reading)
        // Monday: water reaches its target of 2, and reading gets its first page.
        store.incrementHabit(water.id, 2); store.incrementHabit(reading.id, 1)
        store.at(wednesday)  // nothing on Tuesday
        // Wednesday: water gets 1 of 2, and reading reaches 2 of its 10 pages.
        store.incrementHabit(water.id, 1); store.incrementHabit(reading.id, 1)
        // Fetched before rendering, so the test knows the exact line to wait for on the screen.
        val motivation = runBlocking { store.getMotivation("review") }
        rule.setContent { CompositionLocalProvider(LocalAppStore provides store) { ReviewScreen(store, wednesday) } }

        rule.waitUntil(10_000) { rows(motivation) == 1 }
        assertEquals("我的小步手账 | $monday 至 $wednesday\n完成 3 次目标，2 天留下进步，阶段进度 58%。", shared())
        // The period rate 58% is the mean of the three day rates, (100 + 0 + 75) / 3 ≈ 58, for
        // Monday, Tuesday and Wednesday.
        assertEquals(listOf(1, 1, 1, 1), listOf("58%", "100%", "0%", "75%").map(::rows))
        assertEquals(1, rows("读书 · 2 / 10 页"))
        rule.onNodeWithText("月").performClick()
        // Month and year change only the start date in the summary; every record lies in this
        // week, so the figures stay the same.
        assertEquals("我的小步手账 | ${monday.withDayOfMonth(1)} 至 $wednesday\n完成 3 次目标，2 天留下进步，阶段进度 58%。", shared())
        rule.onNodeWithText("年").performClick()
        assertEquals("我的小步手账 | ${monday.withDayOfYear(1)} 至 $wednesday\n完成 3 次目标，2 天留下进步，阶段进度 58%。", shared())

        rule.onNodeWithText("每日与每周回顾").performClick()
        // The review page opens on its own title once tapped.
        rule.waitUntil(10_000) { rows("小步回顾") == 1 }
    }
}
