/*
 * Shows a sync error message verbatim in the theme's error color at 13sp, with no label, as one
 * lazy list row.
 */
package com.torvivo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

private class SyncErrorText(private val message: String) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        Text(message, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
    }
}
