/*
 * Emits one Text inside a RowScope, and its wording depends on whether the habit is currently
 * paused.
 */
package com.torvivo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.PauseConfirmLabel(habit: Habit) {
    Text("确认" + if (habit.paused) "暂停" else "恢复")
}
