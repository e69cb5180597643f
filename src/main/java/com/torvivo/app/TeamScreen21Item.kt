package com.torvivo.app

internal class TeamScreen21Item(
    private val store: AppStore,
    private val item: AppNotification,
) : suspend () -> String {
    /**
     * Marks this one notification read and returns the store's result unchanged.
     */
    override suspend fun invoke(): String =
        store.markNotificationRead(item.id)
}
