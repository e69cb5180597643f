package com.torvivo.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun TeamGoalLabel(label: String, selected: Team) {
    // Only the 审核 label gets a pending count; with none pending it stays bare.
    val display = if (label == "审核" && selected.goals.any { it.status == "pending" }) "审核 ${selected.goals.count { goal -> goal.status == "pending" }}" else label
    Text(display)
}
