/*
 * Close-icon button that passes its click straight to onDismiss. It sets no enabled flag, so it
 * always stays clickable.
 */
package com.torvivo.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class SeedPickerDismissButton(
    private val onDismiss: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() { IconButton(onClick = onDismiss, content = { Icon(Icons.Default.Close, contentDescription = null) }) }
}
