/*
 * Shows a bold 21sp headline that sums up the store's sync state.
 */
package com.torvivo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

private class SyncStatusText(private val store: AppStore) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        Text(
            when {
                store.onlineUserId == null -> "本机记录已保留，等待登录同步"
                store.syncConflict -> "这台设备与云端都有新记录"
                store.syncBusy -> "正在同步"
                store.syncPending -> "有记录等待同步"
                else -> "记录已同步"
            },
            fontWeight = FontWeight.Bold,
            fontSize = 21.sp
        )
    }
}
