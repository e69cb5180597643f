/*
 * Builds the goal editor's confirm button from the editor's shared states. First it parses the
 * numeric fields into nullable values, using goalNumber with an upper bound. It then enables the
 * button only when every field passes its check. On click it packs all fields into a
 * TeamGoalDraft, in constructor order, and hands the draft to onSave.
 */
package com.torvivo.app

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class TeamGoalEditorSaveButton(
    private val busy: Boolean,
    private val onSave: (TeamGoalDraft) -> Unit,
    private val target: MutableState<String>,
    private val reward: MutableState<String>,
    private val penalty: MutableState<String>,
    private val totalGoal: MutableState<String>,
    private val uploading: MutableState<Boolean>,
    private val title: MutableState<String>,
    private val description: MutableState<String>,
    private val unit: MutableState<String>,
    private val cycle: MutableState<String>,
    private val daysMask: MutableIntState,
    private val endDate: MutableState<String>,
    private val startDate: MutableState<String>,
    private val cover: MutableState<String>,
    private val icon: MutableState<String>,
    private val color: MutableIntState,
    private val period: MutableState<String>,
    private val reminderTime: MutableState<String>,
    private val paused: MutableState<Boolean>,
    private val captain: Boolean,
    private val initial: TeamGoal?
) {
    @Composable
    operator fun invoke() {
        // Target, reward and penalty are parsed on each recomposition with caps of 1000000, 10000
        // and 10000. A null result leaves the button disabled.
        val targetValue = goalNumber(target.value, 1000000)
        val rewardValue = goalNumber(reward.value, 10000)
        val penaltyValue = goalNumber(penalty.value, 10000)
        // A blank total goal counts as 0
        val totalGoalValue = if (totalGoal.value.isBlank()) 0 else goalNumber(totalGoal.value, 1000000)
        // The !! calls cannot throw on a click. The button is enabled only when the target, total
        // goal, reward and penalty values are all non-null. Title, description and unit are
        // trimmed, but cover, icon and dates go in as typed. For a weekly cycle, every day 1..7 is
        // active. Otherwise, a mask of 5 (binary 101) yields days {1, 3}. The end date check
        // compares strings, so it orders dates correctly only when both dates use the same
        // zero-padded format. Description may hold at most 300 characters.
        TextButton(
            {
                // Bit (day - 1) of daysMask marks an active weekday
                onSave(TeamGoalDraft(title.value.trim(), description.value.trim(), targetValue!!, unit.value.trim(), cover.value, icon.value, color.intValue, period.value, cycle.value, if (cycle.value == "weekly") (1..7).toSet() else (1..7).filter { day -> ((1 shl (day - 1)) and daysMask.intValue) != 0 }.toSet(), startDate.value, endDate.value, totalGoalValue!!, rewardValue!!, penaltyValue!!, reminderTime.value, paused.value))
            },
            enabled = !busy && !uploading.value && title.value.isNotBlank() && description.value.length <= 300 &&
                unit.value.isNotBlank() && targetValue != null && targetValue > 0 &&
                (cycle.value == "weekly" || daysMask.intValue != 0) &&
                rewardValue != null && penaltyValue != null && totalGoalValue != null &&
                (endDate.value.isBlank() || endDate.value >= startDate.value),
            content = { TeamGoalEditorLabel(captain, initial)(this) }
        )
    }
}
