/*
 * Refreshes one team by passing only its id to the store.
 */
package com.torvivo.app

internal suspend fun refreshTeam(store: AppStore, selected: Team): String = store.refreshTeam(selected.id)
