/*
 * Hands straight off to the store's refreshTeams and returns its String.
 */
package com.torvivo.app

internal suspend fun refreshAllTeams(store: AppStore): String = store.refreshTeams()
