/*
 * Runs one team operation, chosen by the mode string, as a suspend function that returns the
 * store's message text; targets are read from state only at invocation.
 */
package com.torvivo.app

import androidx.compose.runtime.MutableState

internal class TeamActionTask(
    private val mode: String?,
    private val store: AppStore,
    private val selected: Team,
    private val targetMember: MutableState<TeamMember?>,
    private val editingGoal: MutableState<TeamGoal?>
) : suspend () -> String {
    override suspend fun invoke(): String {
        return when (mode) {
            "kick" -> {
                // With no member selected, a fixed message is returned and the store is never
                // called; transfer follows the same rule.
                val target = targetMember.value ?: return "没有找到队员"
                store.kickTeamMember(selected.id, target.id)
            }
            "transfer" -> {
                val target = targetMember.value ?: return "没有找到队员"
                store.transferTeam(selected.id, target.id)
            }
            "archiveGoal" -> {
                val goal = editingGoal.value ?: return "没有找到目标"
                store.archiveTeamGoal(selected.id, goal.id)
            }
            // Any other mode, including none, leaves the team.
            else -> store.leaveTeam(selected.id)
        }
    }
}
