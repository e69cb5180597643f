/*
 * Bundles a team goal's text, look, schedule, scoring, reminder and paused settings into one
 * immutable value.
 */
package com.torvivo.app

/**
 * days is a Set, so duplicate entries collapse.
 */
data class TeamGoalDraft(
    val title: String,
    val description: String,
    val target: Int,
    val unit: String,
    val cover: String,
    val icon: String,
    val color: Int,
    val period: String,
    val cycle: String,
    val days: Set<Int>,
    val startDate: String,
    val endDate: String,
    val totalGoal: Int,
    val reward: Int,
    val penalty: Int,
    val reminderTime: String,
    val paused: Boolean
)
