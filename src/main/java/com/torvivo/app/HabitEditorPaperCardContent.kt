package com.torvivo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Eco
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Implements the ColumnScope content lambda. The receiver arrives as invoke's parameter and is not
 * used.
 */
private class HabitEditorPaperCardContent(
    private val custom: MutableState<String>,
    private val icon: MutableState<String>,
    private val picker: () -> Unit,
    private val uploading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val color: MutableIntState,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(second: ColumnScope) {
        Text("小目标的样子", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        // Six per row. A shorter last row is spread by SpaceBetween, so its cells do not line up
        // with the rows above.
        HabitIconNames.chunked(6).forEach { row ->
            Row(Modifier.fillMaxWidth().padding(top = 10.dp), Arrangement.SpaceBetween, Alignment.Top) {
                row.forEach { name ->
                    val selected = icon.value == name
                    // Picking a preset clears the custom text so the field never shows text that
                    // is no longer the active icon.
                    Box(
                        Modifier
                            .size(43.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (selected) MaterialTheme.colorScheme.primaryContainer else Paper)
                            .border(
                                if (selected) 2.dp else 1.dp,
                                if (selected) MaterialTheme.colorScheme.primary else Muted.copy(alpha = .18f),
                                RoundedCornerShape(10.dp),
                            )
                            .clickable { icon.value = name; custom.value = "" }
                            .semantics { contentDescription = "图标 $name" },
                        Alignment.Center,
                    ) {
                        // Names with no vector, such as custom text or "cos:" values, show the Eco
                        // icon.
                        Icon(habitVector(name) ?: Icons.Outlined.Eco, null, Modifier.size(23.dp), Ink)
                    }
                }
            }
        }
        OutlinedTextField(
            value = custom.value,
            onValueChange = { value ->
                custom.value = value.take(12)
                // Non-blank custom text doubles as the icon; clearing it falls back to "leaf" unless a "cos:" icon is set.
                if (value.isNotBlank()) {
                    icon.value = value
                } else if (!icon.value.startsWith("cos:")) {
                    icon.value = "leaf"
                }
            },
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            label = { Text("自定义图标") },
            singleLine = true,
        )
        // Upload is flagged before the picker opens so the button disables at once and a second
        // tap cannot start another pick. Nothing here sets uploading back to false, so the button
        // stays disabled until other code clears it. A stale error is cleared on each attempt.
        OutlinedButton(
            onClick = {
                uploading.value = true
                error.value = null
                picker()
            },
            enabled = !uploading.value,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            shape = RoundedCornerShape(12.dp),
        ) { HabitEditorUploadContent(uploading) }
        if (uploading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The selection is stored as an index into habitColors, not as a color, so reordering
        // habitColors changes which color saved indices point to.
        HabitColors.indices.chunked(6).forEach { indices ->
            Row(Modifier.fillMaxWidth().padding(top = 14.dp), Arrangement.SpaceBetween, Alignment.Top) {
                indices.forEach { index ->
                    val selected = color.intValue == index
                    // The accessibility label numbers colors from 1, so index 0 is announced as
                    // "颜色 1".
                    Box(
                        Modifier
                            .size(38.dp)
                            .clip(CircleShape)
                            .background(HabitColors[index])
                            .border(if (selected) 2.dp else 1.dp, if (selected) Ink else Muted.copy(alpha = .2f), CircleShape)
                            .clickable { color.intValue = index }
                            .semantics { contentDescription = "颜色 ${index + 1}" },
                        Alignment.Center,
                    ) {
                        if (color.intValue == index) Icon(Icons.Outlined.Check, null, Modifier.size(19.dp), Ink)
                    }
                }
            }
        }
    }
}
