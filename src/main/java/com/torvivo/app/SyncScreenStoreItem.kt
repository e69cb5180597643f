/*
 * Shows, as muted 13sp text in a list item, how many journal drafts the store still holds
 * unconfirmed.
 */
package com.torvivo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.SyncScreenStoreItem(store: AppStore) {
    Text(
        "${store.journalDrafts.size} 条随记草稿尚未确认保存",
        color = Muted,
        fontSize = 13.sp
    )
}
