/*
 * Shows the store's last sync time as a small muted caption in a lazy list row.
 */
package com.torvivo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class LastSyncText(private val store: AppStore) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        Text(
            "上次同步：${store.lastSyncedAt.replace('T', ' ').take(19)}",
            color = Muted,
            fontSize = 12.sp
        )
    }
}
