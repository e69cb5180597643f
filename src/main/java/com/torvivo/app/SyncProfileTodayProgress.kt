package com.torvivo.app

/**
 * Suspends until the store's today-progress sync returns, and hands on its answer; adds nothing else.
 */
internal suspend fun syncProfileTodayProgress(store: AppStore): String? =
    store.syncTodayProgress()
