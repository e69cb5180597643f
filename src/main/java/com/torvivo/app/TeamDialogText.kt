package com.torvivo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

internal class TeamDialogText(
    private val mode: String?,
    private val captain: Boolean,
    private val selected: Team,
    private val error: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Any mode other than the three listed, including null, is treated as leaving the
            // team.
            val text = when (mode) {
                "archiveGoal" -> "目标将不再开放打卡，已有记录会保留。"
                "transfer" -> "新的队长将拥有目标审核、成员和小队管理权限。"
                "kick" -> "这位伙伴会离开小队，之后可以重新通过小队码加入。"
                else -> {
                    // A captain with other members must transfer captaincy before leaving; a
                    // captain alone, or any member, gets the hint about returning.
                    if (captain && selected.members.size > 1) {
                        "你需要先在成员页移交队长，再离开小队。"
                    } else {
                        "以后仍可以通过小队码回来。"
                    }
                }
            }
            Text(text)
            error.value?.let {
                TeamError(it)
            }
        }
    }
}
