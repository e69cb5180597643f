/*
 * Builds the text of the goal editor's confirm button.
 */
package com.torvivo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class TeamGoalEditorLabel(
    private val captain: Boolean,
    private val initial: TeamGoal?
) {
    @Composable
    operator fun invoke(
        scope: RowScope
    ) {
        // A captain, or any edit of an existing goal, gets the save wording. Otherwise the label
        // is the proposal wording.
        Text(if (captain || initial != null) "保存目标" else "发送提议")
    }
}
