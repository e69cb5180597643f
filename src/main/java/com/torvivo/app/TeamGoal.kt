/*
 * Holds one team goal with its target, unit, schedule, reward and per-member progress entries.
 */
package com.torvivo.app

/**
 * Defaults make an anytime daily goal covering days 1 to 7, reward 10, no penalty, empty dates and
 * reminder, unpaused.
 */
data class TeamGoal(
    val id: String,
    val title: String,
    val description: String,
    val target: Int,
    val unit: String,
    val cover: String,
    val createdBy: String,
    val status: String,
    val progress: List<TeamGoalProgress>,
    val icon: String = "spark",
    val color: Int = 0,
    val period: String = "anytime",
    val cycle: String = "daily",
    val days: Set<Int> = (1..7).toSet(),
    val startDate: String = "",
    val endDate: String = "",
    val totalGoal: Int = 0,
    val reward: Int = 10,
    val penalty: Int = 0,
    val reminderTime: String = "",
    val paused: Boolean = false
)
