/*
 * Builds the save button for the team editor. Clicking it passes the current name, description and
 * cover values to onSave in that order.
 */
package com.torvivo.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TeamEditorSaveButton(
    private val onSave: (
        String,
        String,
        String
    ) -> Unit,
    private val busy: Boolean,
    private val name: MutableState<String>,
    private val description: MutableState<String>,
    private val cover: MutableState<String>,
    private val uploading: MutableState<Boolean>
) {
    /**
     * Reads each state only at click time, so the values passed are the latest edits and not the
     * values from composition.
     */
    private fun saveClicked(
        save: (String, String, String) -> Unit,
        nameState: MutableState<String>,
        descriptionState: MutableState<String>,
        coverState: MutableState<String>
    ) {
        save(nameState.value, descriptionState.value, coverState.value)
    }

    @Composable
    operator fun invoke() {
        // Cover may be blank, but name and description must both hold non-whitespace text, with no
        // save busy and no upload running.
        TextButton(
            { saveClicked(onSave, name, description, cover) },
            enabled = !busy && !uploading.value &&
                !name.value.isBlank() && !description.value.isBlank(),
        ) { Text("保存") }
    }
}
