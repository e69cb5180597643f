/*
 * Builds the cancel button for the team editor; it is disabled while a save is busy or an upload
 * is running.
 */
package com.torvivo.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TeamEditorDismissButton(
    private val onDismiss: () -> Unit,
    private val busy: Boolean,
    private val uploading: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Because uploading.value is read here, this button recomposes when the upload ends and
        // then becomes enabled again.
        TextButton(onDismiss, enabled = !busy && !uploading.value) { Text("取消") }
    }
}
