/*
 * Holds one habit as an immutable value with its id, display fields, weekday schedule, target,
 * scoring and state flags; the defaults give a random UUID id and today's ISO date.
 */
package com.torvivo.app

import java.time.LocalDate
import java.util.UUID

/**
 * startDate defaults to whatever createdAt receives, so passing only createdAt moves both dates
 * together.
 */
data class Habit(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val subtitle: String = "",
    val icon: String = "spark",
    val color: Int = 0,
    val days: Set<Int> = setOf(1, 2, 3, 4, 5, 6, 7),
    val createdAt: String = LocalDate.now().toString(),
    val archived: Boolean = false,
    val target: Int = 1,
    val unit: String = "次",
    val period: String = "anytime",
    val reward: Int = 10,
    val penalty: Int = 0,
    val reminderTime: String = "",
    val startDate: String = createdAt,
    val endDate: String = "",
    val totalGoal: Int = 0,
    val paused: Boolean = false,
    val deletedOn: String = "",
    val planBaseRevision: Int = 0,
    // 重复周期，默认 "daily"
    val cycle: String = "daily",
)
