/*
 * Saves a goal draft for the selected team; the store's String result is returned.
 */
package com.torvivo.app

import androidx.compose.runtime.MutableState

internal suspend fun saveTeamGoal(
    store: AppStore,
    selected: Team,
    draft: TeamGoalDraft,
    editingGoalState: MutableState<TeamGoal?>
): String =
    editingGoalState.value?.let { goal ->
        store.updateTeamGoal(selected.id, goal.id, draft.title, draft.description, draft.target, draft.unit, draft.cover, draft.icon, draft.color, draft.period, draft.cycle, draft.days, draft.startDate, draft.endDate, draft.totalGoal, draft.reward, draft.penalty, draft.reminderTime, draft.paused)
    } ?: store.createTeamGoal(selected.id, draft.title, draft.description, draft.target, draft.unit, draft.cover, draft.icon, draft.color, draft.period, draft.cycle, draft.days, draft.startDate, draft.endDate, draft.totalGoal, draft.reward, draft.penalty, draft.reminderTime, draft.paused)
