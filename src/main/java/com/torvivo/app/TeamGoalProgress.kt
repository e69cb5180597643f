/*
 * Pairs a user id with a target and an optional current count.
 */
package com.torvivo.app

data class TeamGoalProgress(
    val userId: String,
    val current: Int?,
    val target: Int
)
