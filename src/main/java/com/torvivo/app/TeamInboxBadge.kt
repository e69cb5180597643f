package com.torvivo.app

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Badge
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class TeamInboxBadge(
    private val store: AppStore,
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxScope) {
        val unreadCount = store.notifications.count {
            !it.read
        }

        // The badge is hidden entirely when nothing is unread.
        if (unreadCount > 0) {
            Badge {
                // The count is capped so the badge stays short: 150 unread shows as 99.
                Text(unreadCount.coerceAtMost(99).toString())
            }
        }
    }
}
