/*
 * Holds one team task's title, its current count against a target, and unit.
 */
package com.torvivo.app

data class TeamTask(val title: String, val current: Int, val target: Int, val unit: String)
