package com.torvivo.app

/**
 * Suspends until the store's today-progress sync returns; adds nothing else.
 */
internal suspend fun syncProfileTodayProgress(store: AppStore) {
    store.syncTodayProgress()
}
