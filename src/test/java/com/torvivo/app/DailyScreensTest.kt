/*
 * Tests the Today page together with the habit editor, the quick check-in and the seed shelf. Each
 * test instance owns one AppStore over the Robolectric application context. today() composes Today
 * the way the shell does: a habit, or null for a new one, opens HabitEditor. It also provides the
 * store and a celebration controller, so tests can assert the last celebration kind. The store's
 * clock decides which day Today shows, and the weekly test sets that clock to fixed days.
 */
package com.torvivo.app

import android.content.Context
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.time.Clock
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Today tab with the habit editor it opens, the quick check-in and the seed shelf. */
@RunWith(RobolectricTestRunner::class)
class DailyScreensTest {
    @get:Rule val rule = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store = AppStore(context)
    /**
     * Shared with the composed screen, so celebration.event can be read right after a tap.
     */
    private val celebration = CelebrationController()

    /** Today as the shell shows it: a habit (or null for a new one) opens the editor sheet. */
    private fun today() = rule.setContent {
        var editor by remember { mutableStateOf(false) }
        var editing by remember { mutableStateOf<Habit?>(null) }
        CompositionLocalProvider(LocalAppStore provides store, LocalCelebration provides celebration) {
            // The day comes from store.clock, so a fixed clock moves Today as well. There is no
            // sync error, and the rewards and retry callbacks do nothing.
            TodayScreen(store, LocalDate.now(store.clock), { editing = it; editor = true }, {}, null, {})
            if (editor) HabitEditor(editing, store, {}) { editor = false }
        }
    }

    private fun rows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size
    /**
     * The Today column scrolls, so targets are brought into view before being clicked.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test fun aHabitMadeInTheEditorIsCheckedInToCompletionOnToday() {
        today()
        rule.onNodeWithContentDescription("种下新的小目标").performClick()
        rule.onNodeWithText("名字").performTextReplacement("喝水")
        rule.onNodeWithText("每天目标").performTextReplacement("2")
        click("种下小目标")
        rule.onNodeWithText("喝水").assertIsDisplayed()
        rule.onNodeWithText("0/2 次").assertIsDisplayed()
        click("+1")
        rule.onNodeWithText("1/2 次").assertIsDisplayed()
        // The first of two steps completes neither the habit nor the day, so only a step is
        // celebrated.
        assertEquals("step", celebration.event?.kind)
        click("+1")
        rule.onNodeWithText("2/2 次").assertIsDisplayed()
        rule.onNodeWithText("已完成").assertIsDisplayed()
        // The second step finishes the only scheduled habit, so the day message wins over the
        // habit message.
        assertEquals("day", celebration.event?.kind)
        assertEquals(10, store.effortBalance)
        click("撤回一次")
        rule.onNodeWithText("1/2 次").assertIsDisplayed()
        assertFalse(store.isCompleted(store.habits.single().id))
        // The balance follows the count: 10 after two steps and 5 after one undo.
        assertEquals(5, store.effortBalance)
    }

    @Test fun aWeeklyHabitAddsUpItsDaysAndTakesACountInOneGo() {
        // TemporalAdjusters.next gives the following Monday, never today, so the whole week lies
        // ahead of the real date.
        val monday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY))
        // Fixes the store's clock at noon of the given day in the system zone.
        fun at(day: LocalDate) { store.clock = Clock.fixed(day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault()) }
        at(monday)
        val habit = Habit(title = "跑步", target = 4, unit = "公里", cycle = "weekly", startDate = monday.toString())
        store.saveHabit(habit)
        // One kilometre on Monday; the clock then moves to Wednesday of the same week.
        store.incrementHabit(habit.id, 1)
        at(monday.plusDays(2))
        today()
        rule.onNodeWithText("本周 1/4 公里").assertIsDisplayed()
        rule.onNodeWithContentDescription("批量记录 跑步").performClick()
        rule.onNodeWithText("这次完成了多少公里").performTextReplacement("2")
        rule.onNodeWithText("记录").performClick()
        // The week now holds 1 + 2 = 3, and one more tap reaches the target of 4.
        rule.onNodeWithText("本周 3/4 公里").assertIsDisplayed()
        click("+1")
        rule.onNodeWithText("本周 4/4 公里").assertIsDisplayed()
        assertTrue(store.isCompleted(habit.id))
        // Per-day counts keep the days apart: Monday 1, and Wednesday 3 from the batch of 2 plus
        // the tap.
        assertEquals(mapOf(monday.toString() to 1, monday.plusDays(2).toString() to 3), store.dailyCounts.mapValues { it.value[habit.id] })
    }

    @Test fun theEditorRefusesWhatItCannotSave() {
        today()
        rule.onNodeWithContentDescription("种下新的小目标").performClick()
        click("种下小目标")
        rule.onNodeWithText("给这个目标取个名字吧").assertIsDisplayed()
        rule.onNodeWithText("名字").performTextReplacement("读书")
        rule.onNodeWithText("每天目标").performTextReplacement("0")
        click("种下小目标")
        // After the blank-name error, a target of 0 is refused as outside 1–1000, and nothing
        // reaches the store.
        rule.onNodeWithText("目标需要 1–1000").assertIsDisplayed()
        assertTrue(store.habits.isEmpty())
    }

    @Test fun deletingAsksFirstAndThenRemovesTheHabit() {
        store.saveHabit(Habit(title = "读书"))
        today()
        click("读书")
        // The editor's delete only asks; the habit keeps a blank deletedOn until the dialog
        // confirms.
        click("删除")
        rule.onNodeWithText("删除「读书」？").assertIsDisplayed()
        assertTrue(store.habits.single().deletedOn.isBlank())
        // The matcher picks the "删除" whose ancestor also holds the dialog title, which is the
        // dialog's button rather than the editor's.
        rule.onNode(hasText("删除") and hasAnyAncestor(hasAnyDescendant(hasText("删除「读书」？")))).performClick()
        rule.waitForIdle()
        // Deletion marks deletedOn, and the habit stays in store.habits.
        assertTrue(store.habits.single().deletedOn.isNotBlank())
        assertEquals(0, rows("读书"))
    }

    @Test fun pausingHidesAHabitFromTheDayUntilItIsResumed() {
        store.saveHabit(Habit(title = "拉伸"))
        today()
        rule.onNodeWithContentDescription("暂停 拉伸").performClick()
        rule.onNodeWithText("确认暂停").performClick()
        assertTrue(store.scheduledHabits().isEmpty())
        // While paused, the card is gone, so neither check-in label remains.
        assertEquals(0, rows("+1") + rows("完成"))
        click("恢复")
        rule.onNodeWithText("确认恢复").performClick()
        assertEquals(listOf("拉伸"), store.scheduledHabits().map { it.title })
        rule.onNodeWithText("完成").assertIsDisplayed()
    }

    @Test fun quickCheckInCountsOneTapAndGoesBack() {
        val habit = Habit(title = "喝水", target = 2)
        store.saveHabit(habit)
        var back = 0
        rule.setContent { QuickCheckinScreen(store) { back++ } }
        click("喝水")
        rule.onNodeWithText("1/2 次").assertIsDisplayed()
        // One tap on the habit's row records exactly one step.
        assertEquals(1, store.progressCount(habit.id))
        rule.onNodeWithContentDescription("返回").performClick()
        assertEquals(1, back)
    }

    @Test fun aSeedFromTheShelfBecomesAHabitWithItsCycleAndTarget() {
        val messages = mutableListOf<String>()
        rule.setContent { InspirationScreen(store, LocalDate.now()) { messages += it } }
        click("全部")
        click("查看完整种子架")
        rule.onNodeWithText("搜索种子").performTextReplacement("选题")
        // The search leaves exactly one seed with a plant button.
        assertEquals(1, rows("种下"))
        click("种下")
        val habit = store.habits.single()
        assertEquals(listOf("整理内容选题", "weekly", "5", "个"), listOf(habit.title, habit.cycle, habit.target.toString(), habit.unit))
        assertEquals(listOf("「整理内容选题」已经种下，去今天看看吧"), messages)
        rule.waitForIdle()
        // Once planted, that seed no longer appears on the shelf.
        assertEquals(0, rows("整理内容选题"))
    }
}
