package com.torvivo.app

import androidx.compose.runtime.MutableState

internal suspend fun saveTeam(
    selected: Team?,
    store: AppStore,
    name: String,
    description: String,
    cover: String,
    editorMode: MutableState<String>
): String =
    if (editorMode.value == "editTeam" && selected != null) {
        // Update needs both the editTeam mode and a selection; otherwise a team is created.
        store.updateTeam(selected.id, name, description, cover)
    } else {
        store.createTeam(name, description, cover)
    }
