/*
 * Joins a team using whatever code the state holds when invoked.
 */
package com.torvivo.app

import androidx.compose.runtime.MutableState

internal class JoinTeamAction(private val store: AppStore, private val code: MutableState<String>) : suspend () -> String {
    override suspend fun invoke(): String = store.joinTeam(code.value)
}
