/*
 * Draws a 44dp status icon tinted with the garden theme's green. It shows a sync-problem glyph
 * when the store reports a conflict and a cloud-done glyph otherwise, even while syncing or
 * pending.
 */
package com.torvivo.app

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudDone
import androidx.compose.material.icons.outlined.SyncProblem
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class SyncStatusIcon(private val store: AppStore) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        Icon(
            if (store.syncConflict) Icons.Outlined.SyncProblem else Icons.Outlined.CloudDone,
            null,
            modifier = Modifier.size(44.dp),
            tint = LocalGarden.current.green
        )
    }
}
