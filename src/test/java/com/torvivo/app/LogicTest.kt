/*
 * Unit tests for the rules underneath the app: which dates a habit falls on, how daily and weekly
 * progress, penalties and effort totals add up, how a plant grows and which care is refused, how
 * legacy notes get ids, how habit and plan JSON is parsed within bounds, and when a plan takes
 * effect. monday (2026-01-05, a Monday) anchors every date. rule builds one day's DayHabit with a
 * given cycle, target and penalty, and 10 as the amount that a met target earns in the totals
 * test. Tests pass per-date maps of rules and check-in counts, keyed by habit id, straight into
 * the logic functions.
 */
package com.torvivo.app

import java.time.Instant
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules of the logic files that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class LogicTest {
    private val monday = LocalDate.parse("2026-01-05")
    private fun rule(cycle: String = "daily", target: Int = 2, penalty: Int = 0) =
        DayHabit(target, 10, penalty, true, "读书", "页", "anytime", cycle = cycle)

    @Test fun habitsAreScheduledByWeekdayDatesAndTotalGoal() {
        // Days 1, 3 and 5 are Monday, Wednesday and Friday, within 5 to 16 January.
        val habit = Habit(title = "读书", days = setOf(1, 3, 5), startDate = "2026-01-05", endDate = "2026-01-16")
        assertTrue(HabitLogic.scheduled(habit, monday))
        assertFalse(HabitLogic.scheduled(habit, monday.plusDays(1)))
        // Three days before Monday is 2 January, before the start date; Monday plus 14 is 19
        // January, after the end date.
        assertFalse(HabitLogic.scheduled(habit, monday.minusDays(3)))
        assertFalse(HabitLogic.scheduled(habit, monday.plusDays(14)))
        // A weekly habit ignores the weekday set, so Tuesday counts.
        assertTrue(HabitLogic.scheduled(habit.copy(cycle = "weekly"), monday.plusDays(1)))
        // With the total goal of 3 already reached, no further day is scheduled.
        assertFalse(HabitLogic.scheduled(habit.copy(totalGoal = 3), monday, accumulatedBefore = 3))
        assertFalse(HabitLogic.scheduled(habit.copy(paused = true), monday))
    }

    @Test fun weeklyProgressAddsUpWithinTheWeekOnly() {
        // Eight dates, Monday to the next Monday, so the last one opens a new week.
        val dates = (0L..7L).map { monday.plusDays(it).toString() }
        val days = dates.associateWith { mapOf("h" to rule("weekly", 5)) }
        val counts = mapOf(dates[0] to mapOf("h" to 2), dates[2] to mapOf("h" to 3), dates[7] to mapOf("h" to 1))
        // Wednesday sums the week so far: 2 on Monday plus 3 on Wednesday gives 5; Tuesday sees
        // only Monday's 2; the next Monday starts again at 1.
        assertEquals(5, HabitLogic.progress("h", dates[2], rule("weekly", 5), days, counts))
        assertEquals(2, HabitLogic.progress("h", dates[1], rule("weekly", 5), days, counts))
        assertEquals(1, HabitLogic.progress("h", dates[7], rule("weekly", 5), days, counts))
        // A daily rule counts only its own day, and Tuesday has no check-ins.
        assertEquals(0, HabitLogic.progress("h", dates[1], rule(), days, counts))
    }

    @Test fun missedTargetsArePenalisedOnceAndEffortTotalsAddUp() {
        val d0 = monday.toString(); val d1 = monday.plusDays(1).toString()
        val days = mapOf(d0 to mapOf("h" to rule(penalty = 5)), d1 to mapOf("h" to rule(penalty = 5)))
        val counts = mapOf(d0 to mapOf("h" to 1), d1 to mapOf("h" to 2))
        // Only Monday missed its target of 2 (1 done), so one penalty; Tuesday met it and the 7th
        // has no rule.
        assertEquals(1, HabitLogic.penalties(days, counts, d0, d1).size)
        assertEquals(0, HabitLogic.penalties(days, counts, d1, "2026-01-07").size)
        // 5 for half the target, 10 for all of it, less the missed day's 5 and 4 redeemed
        assertEquals(EffortTotals(15, 5, 6), HabitLogic.totals(days, counts, d0, d1, 4))
        // a weekly habit is settled once, on its week's last day
        val week = (0L..6L).map { monday.plusDays(it).toString() }
        val weekly = week.associateWith { mapOf("w" to rule("weekly", 5, 3)) }
        val weekCounts = mapOf(week[0] to mapOf("w" to 2), week[1] to mapOf("w" to 3))
        // 2 + 3 meets the weekly target of 5: 10 earned and no penalty.
        assertEquals(EffortTotals(10, 0, 10), HabitLogic.totals(weekly, weekCounts, week[0], week[6], 0))
        // One check-in misses the weekly target, giving one penalty of 3.
        assertEquals(listOf(3), HabitLogic.penalties(weekly, mapOf(week[0] to mapOf("w" to 1)), week[0], "2026-01-12").map { it.penalty })
    }

    @Test fun plantsGrowByStageAndCareIsRefusedOncePerDay() {
        val plant = GardenPlant(speciesId = "sunflower", startEffort = 100, plantedAt = monday.toString())
        // 80 effort past the start effort of 100 gives stage 1, half done.
        val sprout = GardenLogic.growth(plant, 180, monday)
        assertEquals(1, sprout.stage); assertEquals(.5f, sprout.stageProgress)
        val early = GardenLogic.growth(plant, 700, monday.plusDays(2))
        assertEquals(3, early.stage); assertFalse(early.isMature)
        // The same 600 effort past the start is stage 3 two days after planting and mature on day
        // 9, so maturity also waits on days since planting.
        assertTrue(GardenLogic.growth(plant, 700, monday.plusDays(9)).isMature)
        val others = listOf(plant.copy(plot = 0), plant.copy(plot = 1, harvested = true), plant.copy(plot = 2))
        // The harvested plant leaves plot 1 free.
        assertEquals(1, GardenLogic.firstFreePlot(others, 3))
        // With all three plots held by unharvested plants, no plot is free.
        assertNull(GardenLogic.firstFreePlot(others + plant.copy(plot = 1), 3))
        val watered = GardenLogic.caredPlant(plant, "water", monday)
        assertEquals(GardenLogic.WATER_BONUS, watered.careBonus)
        assertEquals("今天已经给它浇过水了", GardenLogic.careError(watered, "water", monday))
        // Each kind of care has its own daily limit, so watering does not block fertilizing.
        assertNull(GardenLogic.careError(watered, "fertilize", monday))
        assertEquals("这株植物已经收藏了", GardenLogic.careError(plant.copy(harvested = true), "water", monday))
    }

    @Test fun legacyNotesGetAnIdFromTheirContent() {
        val first = legacyJournal("2026-01-05", "晴", listOf("cos:a"))
        // The same date, text and images give the same id; other text gives another.
        assertEquals(first.id, legacyJournal("2026-01-05", "晴", listOf("cos:a")).id)
        assertNotEquals(first.id, legacyJournal("2026-01-05", "雨", listOf("cos:a")).id)
        assertTrue(first.id.startsWith("legacy-local:") && first.pendingMigration)
    }

    @Test fun habitRowsParseWithinBoundsAndProfilesCompareCanonically() {
        val habit = parseHabit(JSONObject("""{"id":"h","title":"跑步","target":5000,"days":[1,9,3],"cycle":"monthly"}"""))
        // A target of 5000 is capped at 1000, the out-of-range day 9 is dropped, and the unknown
        // cycle falls back to daily.
        assertEquals(1000, habit.target); assertEquals(setOf(1, 3), habit.days); assertEquals("daily", habit.cycle)
        assertEquals(setOf<Int>(), parseHabit(JSONObject("""{"id":"h","title":"跑步","days":[]}""")).days)
        // An empty days list stays empty, while a missing one means all seven weekdays.
        assertEquals((1..7).toSet(), parseHabit(habitJson(habit).apply { remove("days") }).days)
        val a = JSONObject().put("b", 1).put("a", JSONArray().put(2)).put("notes", JSONObject().put("d", "x"))
        val b = JSONObject().put("a", JSONArray().put(2)).put("b", 1)
        // Key order is ignored, and so is the notes field, which only a has.
        assertEquals(canonicalProfile(a), canonicalProfile(b))
        assertNotEquals(canonicalProfile(a), canonicalProfile(b.put("b", 2)))
    }

    @Test fun plansParseStrictlyAndTakeEffectInTheirOwnTimezone() {
        val row = JSONObject("""{"id":"p","suggestionId":"s","habitId":"h","revision":1,"target":3,"days":[1,2],
            "effectiveDate":"2026-01-06","timezone":"America/Los_Angeles","confirmedAt":"2026-01-05T10:00:00Z"}""")
        val plan = parsePlan(row)
        assertEquals(setOf(1, 2), plan.days)
        // A target of 0 or an unparsable date makes parsing throw.
        assertTrue(runCatching { parsePlan(JSONObject(row.toString()).put("target", 0)) }.isFailure)
        assertTrue(runCatching { parsePlan(JSONObject(row.toString()).put("effectiveDate", "soon")) }.isFailure)
        val today = LocalDate.parse("2026-01-06")
        assertFalse(plan.isEffective(today.minusDays(1), today, Instant.parse("2026-01-06T12:00:00Z")))
        // 03:00 UTC is still the 5th in Los Angeles
        assertFalse(plan.isEffective(today, today, Instant.parse("2026-01-06T03:00:00Z")))
        assertTrue(plan.isEffective(today, today, Instant.parse("2026-01-06T12:00:00Z")))
        // A later day is effective even at 03:00 UTC.
        assertTrue(plan.isEffective(today.plusDays(1), today, Instant.parse("2026-01-06T03:00:00Z")))
    }
}
