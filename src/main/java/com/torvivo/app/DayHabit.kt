package com.torvivo.app

/** Represents day habit state. */
data class DayHabit(
    val target: Int,
    val reward: Int,
    val penalty: Int,
    val scheduled: Boolean,
    val title: String,
    val unit: String,
    val period: String,
    val planRevision: Int = 0,
    val cycle: String = "daily",
    val cycleEnd: String = ""
)
