package com.torvivo.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ClearSelectionButton(
    private val selectedSpeciesId: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) : @Composable () -> Unit {
    /**
     * Sets the selected species id to null. The button is disabled while busy is true, so the
     * selection cannot be cleared then.
     */
    @Composable
    override fun invoke() { IconButton(onClick = { selectedSpeciesId.value = null }, enabled = !busy.value, content = { Icon(Icons.Default.Close, contentDescription = null) }) }
}
