package com.torvivo.app

internal class MarkNotificationReadAction(
    private val store: AppStore,
    private val notification: AppNotification,
) : suspend () -> String {
    /**
     * Marks this one notification read and returns the store's result unchanged.
     */
    override suspend fun invoke(): String =
        store.markNotificationRead(notification.id)
}
