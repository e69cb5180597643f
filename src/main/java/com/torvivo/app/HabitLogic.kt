/*
 * Computes habit scheduling, earned points, missed-target penalties and balances from per-day
 * habit snapshots and counts, and converts snapshots to and from JSON. Both maps are keyed by date
 * string, then habit id, and dates are compared as strings. totals walks each day in range, using
 * progress for weekly accumulation and penalties for missed settlements, then subtracts redeemed.
 */
package com.torvivo.app

import org.json.JSONObject
import java.time.LocalDate

object HabitLogic {
    /**
     * Weekly habits ignore the day set. Once accumulatedBefore reaches a positive totalGoal, the
     * habit is no longer scheduled.
     */
    fun scheduled(habit: Habit, date: LocalDate, accumulatedBefore: Int = 0) =
        habit.deletedOn.isBlank() &&
            !habit.archived && !habit.paused &&
            (habit.cycle == "weekly" || habit.days.contains(date.dayOfWeek.value)) &&
            date.toString() >= habit.startDate &&
            (habit.endDate.isBlank() || date.toString() <= habit.endDate) &&
            (habit.totalGoal <= 0 || accumulatedBefore < habit.totalGoal)

    /**
     * Reward is proportional to capped progress, truncated: count 2, target 3, reward 10 gives 20
     * / 3 = 6. Target is treated as at least 1, and Long arithmetic keeps the product from
     * overflowing.
     */
    fun points(count: Int, target: Int, reward: Int) =
        (reward.coerceAtLeast(0).toLong() * count.coerceIn(0, target.coerceAtLeast(1)) /
            target.coerceAtLeast(1)).toInt()

    /**
     * ISO days run Monday = 1 to Sunday = 7, so a Wednesday moves back two days to Monday.
     */
    fun weekStart(date: LocalDate) = date.minusDays((date.dayOfWeek.value - 1).toLong())
    fun weekEnd(date: LocalDate) = weekStart(date).plusDays(6)

    // Weekly habits accumulate counts from the start of the week up to the given date.
    fun progress(
        id: String,
        date: String,
        rule: DayHabit?,
        days: Map<String, Map<String, DayHabit>>,
        counts: Map<String, Map<String, Int>>,
    ): Int {
        if (rule?.cycle != "weekly") return counts[date]?.get(id) ?: 0
        val start = weekStart(LocalDate.parse(date))
        // Only days up to the given date whose snapshot for this id is also weekly are counted.
        val dates = (0L..6L).map { start.plusDays(it).toString() }
            .filter { it <= date && days[it]?.get(id)?.cycle == "weekly" }
        return dates.sumOf { (counts[it]?.get(id) ?: 0).toLong() }.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    /**
     * Daily rules settle every day. Weekly rules settle on cycleEnd, or on the week's Sunday when
     * cycleEnd is blank.
     */
    fun isSettlementDay(rule: DayHabit, date: String) =
        rule.cycle != "weekly" || date == rule.cycleEnd.takeIf { it.isNotBlank() } ?: weekEnd(LocalDate.parse(date)).toString()

    fun penalties(
        days: Map<String, Map<String, DayHabit>>,
        counts: Map<String, Map<String, Int>>,
        from: String,
        before: String,
    ): List<DayHabit> {
        val settledWeeks = mutableSetOf<String>()
        // Sorting makes the first settlement day of a week win. Days before from still claim their
        // week but add no penalty.
        return days.filter { it.key < before }.toSortedMap().flatMap { (date, snapshots) ->
            snapshots.mapNotNull { (id, rule) ->
                if (!rule.scheduled || !isSettlementDay(rule, date)) return@mapNotNull null
                // A weekly habit is settled at most once per week.
                if (rule.cycle == "weekly" && !settledWeeks.add("$id:${weekStart(LocalDate.parse(date))}")) return@mapNotNull null
                rule.takeIf {
                    date >= from && it.penalty > 0 && progress(id, date, it, days, counts) < it.target
                }
            }
        }
    }

    fun totals(
        days: Map<String, Map<String, DayHabit>>,
        counts: Map<String, Map<String, Int>>,
        introduced: String,
        today: String,
        redeemed: Int,
    ): EffortTotals {
        val weeklyEarned = mutableMapOf<String, Int>()
        val earned = days.filter { it.key in introduced..today }
            .toSortedMap().flatMap { (date, snapshots) ->
                snapshots.map { (id, rule) ->
                    val count = counts[date]?.get(id) ?: 0
                    // Example with target 4 and reward 20: Monday count 1 earns 5. Tuesday count 2
                    // makes cumulative 3, worth 15 against a previous 5, so it earns 10.
                    if (rule.cycle == "weekly") {
                        // Award only the increment of this day, capped by what is left of the week's reward.
                        val key = "$id:${weekStart(LocalDate.parse(date))}"
                        val old = weeklyEarned[key] ?: 0
                        val cumulative = progress(id, date, rule, days, counts)
                        val total = points(cumulative, rule.target, rule.reward)
                        val previous = points(cumulative - count, rule.target, rule.reward)
                        (total - previous).coerceIn(0, (rule.reward - old).coerceAtLeast(0)).also {
                            weeklyEarned[key] = old + it
                        }.toLong()
                    } else points(count, rule.target, rule.reward).toLong()
                }
            }.sum()
        // Penalties cover days from introduced up to, but excluding, today.
        val missed = penalties(days, counts, introduced, today).sumOf { it.penalty.toLong() }
        // The balance may go negative and is clamped to the Int range.
        return EffortTotals(
            earned.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
            missed.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
            (earned - missed - redeemed).coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()
        )
    }
}

fun DayHabit.toJson(): JSONObject = JSONObject()
    .put("target", target).put("reward", reward).put("penalty", penalty)
    .put("scheduled", scheduled).put("title", title).put("unit", unit)
    .put("period", period).put("planRevision", planRevision)
    .put("cycle", cycle).put("cycleEnd", cycleEnd)

/**
 * Absent fields take defaults, numbers are clamped to fixed ranges, and any cycle other than
 * weekly becomes daily.
 */
fun dayHabitFromJson(row: JSONObject) = DayHabit(
    row.optInt("target", 1).coerceIn(1, 1000),
    row.optInt("reward", 10).coerceIn(0, 10000),
    row.optInt("penalty", 0).coerceIn(0, 10_000),
    row.optBoolean("scheduled"), row.optString("title"),
    row.optString("unit", "次"), row.optString("period", "anytime"),
    row.optInt("planRevision", 0).coerceAtLeast(0),
    row.optString("cycle", "daily").let { if (it == "weekly") it else "daily" },
    row.optString("cycleEnd"),
)
