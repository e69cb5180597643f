package com.torvivo.app

import androidx.compose.runtime.MutableState

internal suspend fun saveTeam(
    selected: Team?,
    store: AppStore,
    name: String,
    description: String,
    cover: String,
    dialogState: MutableState<String>
): String =
    if (dialogState.value == "editTeam" && selected != null) {
        // Update needs both the editTeam dialog and a selection; otherwise a team is created.
        store.updateTeam(selected.id, name, description, cover)
    } else {
        store.createTeam(name, description, cover)
    }
