/*
 * Robolectric tests of AppStore's record rules: progress toward daily and weekly targets, the
 * effort balance and its event log, edits and deletions, and records read back by a new store.
 * Each store gets a fixed clock at noon on a coming Monday. After each clock move, reconcile runs,
 * so changes of day take effect only when a test moves the day.
 */
package com.torvivo.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.time.Clock
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The store's rules as the screens, the widget and the quick actions use them. */
@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    // A Monday ahead of the real today, where a new store's records begin.
    private val monday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY))
    /**
     * A store with a default argument starts on the coming Monday. store() called a second time
     * makes a new AppStore over the same context.
     */
    private fun store(day: LocalDate = monday) = AppStore(context).apply { at(day) }
    private fun AppStore.at(day: LocalDate) {
        // Fixing the clock at 12:00 in the default zone makes the store's today the given date.
        clock = Clock.fixed(day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault())
        // reconcile lets the store catch up on the days the clock skipped; the missed-day penalty
        // in the effort test depends on it.
        reconcile()
    }

    @Test fun dailyAndWeeklyHabitsCountTowardTheirTargets() {
        val store = store()
        val daily = Habit(title = "喝水", target = 2, startDate = monday.toString())
        val weekly = Habit(title = "跑步", target = 3, cycle = "weekly", startDate = monday.toString())
        store.saveHabit(daily); store.saveHabit(weekly)
        store.incrementHabit(daily.id, 1)
        assertEquals(1, store.progressCount(daily.id)); assertFalse(store.isCompleted(daily.id))
        store.incrementHabit(daily.id, 1)
        assertTrue(store.isCompleted(daily.id))
        // The weekly habit adds up across the week: 2 on Monday plus 1 on Wednesday reaches its
        // target of 3.
        store.incrementHabit(weekly.id, 2)
        store.at(monday.plusDays(2))
        store.incrementHabit(weekly.id, 1)
        assertEquals(3, store.progressCount(weekly.id)); assertTrue(store.isCompleted(weekly.id))
        // On Wednesday only the weekly habit counts as done; the daily habit's Monday check-ins do
        // not carry into the new day.
        assertEquals(listOf(weekly.id), store.scheduledHabits().filter { store.isCompleted(it.id) }.map { it.id })
    }

    @Test fun effortMovesWithCheckInsPenaltiesAndRedemptions() {
        val store = store()
        val habit = Habit(title = "读书", target = 1, reward = 10, penalty = 4, startDate = monday.toString())
        store.saveHabit(habit)
        // Check-in adds the reward (0 → 10). The undo of −1 takes it back (10 → 0).
        store.incrementHabit(habit.id, 1); assertEquals(10, store.effortBalance)
        store.incrementHabit(habit.id, -1); assertEquals(0, store.effortBalance)
        store.incrementHabit(habit.id, 1)
        store.at(monday.plusDays(2))  // Tuesday was missed
        // 10 from the last check-in, minus the penalty of 4 for Tuesday, gives 6.
        assertEquals(6, store.effortBalance)
        assertEquals(listOf("increment", "undo", "increment", "penalty"), store.effortEvents.map { it.kind })
        store.saveReward(Reward(title = "看电影", cost = 5))
        store.saveReward(Reward(title = "新书", cost = 50))
        // A non-null result is a refusal: a cost of 50 against a balance of 6 leaves 44 still
        // needed.
        assertEquals("努力值还差 44，再坚持一下", store.redeemReward(store.rewards[1].id))
        // Null means the redemption went through: 6 − 5 = 1, logged as a redeem event with delta
        // −5.
        assertNull(store.redeemReward(store.rewards[0].id))
        assertEquals(1, store.effortBalance)
        assertEquals(-5, store.effortEvents.last { it.kind == "redeem" }.delta)
    }

    @Test fun editsKeepPastDaysAndDeletionWithdrawsTodayOnly() {
        val store = store()
        val habit = Habit(title = "拉伸", target = 2, reward = 10, startDate = monday.toString())
        store.saveHabit(habit)
        store.incrementHabit(habit.id, 1)
        store.at(monday.plusDays(1))
        // The edit on Tuesday lowers the target to 1. Monday keeps its target of 2, so Monday's
        // single check-in stays incomplete.
        store.saveHabit(store.habits.single().copy(target = 1))
        assertEquals(2, store.targetFor(habit.id, monday)); assertFalse(store.isCompleted(habit.id, monday.toString()))
        store.incrementHabit(habit.id, 1)
        assertEquals(15, store.effortBalance)
        // Deleting takes back only today's reward of 10, so the balance goes from 15 to 5.
        store.deleteHabit(habit.id)
        assertEquals(5, store.effortBalance)
        assertEquals(-10, store.effortEvents.last().delta)
        // The deleted habit still appears in Monday's statistics but is no longer scheduled today.
        assertEquals(listOf("拉伸"), store.statisticalHabits(monday).map { it.title })
        assertTrue(store.scheduledHabits().isEmpty())
    }

    @Test fun recordsOutliveTheProcess() {
        val store = store()
        val habit = Habit(title = "冥想", startDate = monday.toString())
        store.saveHabit(habit)
        store.incrementHabit(habit.id, 1)
        store.theme = "coral"
        val again = store()
        assertEquals(listOf("冥想"), again.habits.map { it.title })
        assertEquals(1, again.progressCount(habit.id))
        assertEquals("sunset", again.theme)
        assertEquals(store.effortBalance, again.effortBalance)
    }
}
