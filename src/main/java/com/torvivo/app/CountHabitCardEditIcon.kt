/*
 * Draws the outlined edit-note icon at 22 dp for a count habit card. Its accessibility label is a
 * fixed prefix followed by the habit's title.
 */
package com.torvivo.app

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CountHabitCardEditIcon(private val habit: Habit) {
    @Composable
    operator fun invoke() {
        Icon(
            Icons.Outlined.EditNote,
            contentDescription = "批量记录 ${habit.title}",
            modifier = Modifier.size(22.dp),
        )
    }
}
