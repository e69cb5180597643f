/*
 * Holds one team's identity, code, members, checked count and goals; description defaults to goal.
 */
package com.torvivo.app

data class Team(
    val id: String,
    val name: String,
    val goal: String,
    val code: String,
    val members: List<TeamMember>,
    val checkedCount: Int,
    val ownerId: String = "",
    val cover: String = "",
    val description: String = goal,
    val goals: List<TeamGoal> = emptyList()
)
