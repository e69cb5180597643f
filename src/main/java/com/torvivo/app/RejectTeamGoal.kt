/*
 * Makes the same review call as approval, but with the flag false.
 */
package com.torvivo.app

internal suspend fun rejectTeamGoal(store: AppStore, selected: Team, goal: TeamGoal): String = store.reviewTeamGoal(selected.id, goal.id, false)
