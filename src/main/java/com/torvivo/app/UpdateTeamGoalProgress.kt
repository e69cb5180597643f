/*
 * Sets a team goal's progress to the given value through the store.
 */
package com.torvivo.app

internal suspend fun updateTeamGoalProgress(
    store: AppStore,
    selected: Team,
    goal: TeamGoal,
    value: Int
): String = store.setTeamGoalProgress(selected.id, goal.id, value)
