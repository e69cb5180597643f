/*
 * Reviews the selected team's goal through the store, passing true as the flag.
 */
package com.torvivo.app

internal suspend fun approveTeamGoal(store: AppStore, selected: Team, goal: TeamGoal): String = store.reviewTeamGoal(selected.id, goal.id, true)
