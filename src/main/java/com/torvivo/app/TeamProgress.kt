/*
 * Holds completed and total counts for a date alongside its task list.
 */
package com.torvivo.app

data class TeamProgress(
    val date: String,
    val completed: Int,
    val total: Int,
    val tasks: List<TeamTask>
)
