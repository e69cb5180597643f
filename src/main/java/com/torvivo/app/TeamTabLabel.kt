package com.torvivo.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun TeamTabLabel(label: String, team: Team) {
    // Only the 审核 label gets a pending count; with none pending it stays bare.
    val display = if (label == "审核" && team.goals.any { it.status == "pending" }) "审核 ${team.goals.count { goal -> goal.status == "pending" }}" else label
    Text(display)
}
