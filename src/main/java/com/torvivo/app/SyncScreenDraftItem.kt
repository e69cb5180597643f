/*
 * Shows the given text as muted 13sp text inside a lazy-list item.
 */
package com.torvivo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.SyncScreenDraftItem(text: String) {
    Text(text, color = Muted, fontSize = 13.sp)
}
