/*
 * Provides a full-width sync-now button that launches syncCloud on the held coroutine scope and
 * stores its returned string, null included, in the shared state.
 */
package com.torvivo.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SyncNowItem(
    private val scope: CoroutineScope,
    private val store: AppStore,
    private val state: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        // The qualified name is needed because the LazyItemScope parameter shadows the field; the
        // handler is rebuilt only when that scope or the store changes.
        val onClick: () -> Unit = remember(this@SyncNowItem.scope, store) {
            { this@SyncNowItem.scope.launch { state.value = store.syncCloud() } }
        }
        // Disabled while a sync runs or when no user is signed in.
        WoodButton("立即同步", onClick, Modifier.fillMaxWidth(), enabled = !store.syncBusy && store.onlineUserId != null, icon = Icons.Outlined.Sync)
    }
}
