package com.torvivo.app

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Clears the open dialog; it stays disabled while busy, so the dialog cannot be closed while an
 * action is still running.
 */
internal class TeamDialogDismissButton(
    private val dialog: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            { dialog.value = null },
            enabled = !busy.value,
        ) {
            Icon(
                Icons.Rounded.Close,
                "取消",
                Modifier.size(23.dp),
            )
        }
    }
}
