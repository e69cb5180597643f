package com.torvivo.app

/**
 * Takes no team id, unlike refreshTeam, which targets one selected team.
 */
private suspend fun refreshAllTeams(store: AppStore): String = store.refreshTeams()
