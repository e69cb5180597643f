/*
 * One team member's id, nickname and check-in state; avatar, sharing and progress have defaults.
 */
package com.torvivo.app

data class TeamMember(
    val id: String,
    val nickname: String,
    val checkedIn: Boolean,
    val avatar: String = "preset:leaf",
    val shareProgress: Boolean = false,
    val progress: TeamProgress? = null
)
