/*
 * Builds two sections of a habit editor form in Compose: one picks the habit's icon and color, the
 * other sets its dates, cumulative goal and pause switch. Neither section keeps state of its own.
 * Every edit writes straight into the MutableState objects the caller passes in, so the caller
 * owns the values and recomposition follows their changes. In the look section, the icon grid, the
 * custom-text field and the upload button all write to the same icon state, and the last write
 * wins.
 */
package com.torvivo.app

import android.content.Context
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
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Eco
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
 * Implements a composable ColumnScope function type, so an instance can be passed wherever column
 * content is expected. The icon state holds a grid name, up to 12 characters of custom text, or a
 * "cos:"-prefixed value. The color state holds an index into HabitColors.
 */
internal class HabitEditorLookContent(
    private val custom: MutableState<String>,
    private val icon: MutableState<String>,
    private val picker: () -> Unit,
    private val uploading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val color: MutableIntState,
) : @Composable (ColumnScope) -> Unit {
    /**
     * The scope argument is never read. The children are emitted into whatever layout invokes this
     * content.
     */
    @Composable
    override fun invoke(scope: ColumnScope) {
        Text("小目标的样子", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        // Six icons go in each row, and a shorter last row is spread across the full width by
        // SpaceBetween. For example, 14 names give rows of 6, 6 and 2.
        HabitIconNames.chunked(6).forEach { row ->
            Row(Modifier.fillMaxWidth().padding(top = 10.dp), Arrangement.SpaceBetween, Alignment.Top) {
                row.forEach { name ->
                    val selected = icon.value == name
                    // Picking a grid icon also clears the custom text, so the field stops showing
                    // text that is no longer the icon.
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
                        // Names without a vector fall back to the Eco icon. The icon's own
                        // description is null because the surrounding Box already carries one.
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
                    // The raw value is cut without trimming, so leading spaces are kept. A
                    // 15-character entry becomes its first 12 characters in both states.
                    icon.value = value.take(12)
                } else if (!icon.value.startsWith("cos:")) {
                    icon.value = "leaf"
                }
            },
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            label = { Text("自定义图标") },
            singleLine = true,
        )
        // Setting uploading first disables the button, which blocks a second picker launch while
        // one is pending. The old error is cleared before the new attempt begins.
        OutlinedButton(
            onClick = {
                uploading.value = true
                error.value = null
                picker()
            },
            enabled = !uploading.value,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            shape = RoundedCornerShape(12.dp),
        ) { UploadingIconLabel(uploading) }
        // The bar has no progress value, so it runs indeterminate for as long as the flag stays
        // true.
        if (uploading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The selection is stored as an index into HabitColors, not as a color, so reordering
        // HabitColors changes which color saved indices point to.
        HabitColors.indices.chunked(6).forEach { indices ->
            Row(Modifier.fillMaxWidth().padding(top = 14.dp), Arrangement.SpaceBetween, Alignment.Top) {
                indices.forEach { index ->
                    val selected = color.intValue == index
                    // The spoken label is one-based, so index 0 is announced as color 1.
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
                        // The check mark follows the stored index. An index outside HabitColors
                        // marks no circle.
                        if (color.intValue == index) Icon(Icons.Outlined.Check, null, Modifier.size(19.dp), Ink)
                    }
                }
            }
        }
    }
}

// Content of the habit editor's date, goal and pause card.
@Composable
internal fun ColumnScope.HabitEditorScheduleContent(
    context: Context,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    totalGoal: MutableState<String>,
    paused: MutableState<Boolean>,
) {
    // The weighted title takes the remaining width, which pushes the help button to the row's end.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            "慢慢长成的约定",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f),
        )
        HelpButton(
            "累计目标与暂停",
            "累计达到目标数值后，这个小目标自然结束；留空则持续进行。暂停期间不再安排新的打卡。",
        )
    }
    // The picker opens at the current start date, and the chosen date replaces the stored string.
    SettingsRow(Icons.Outlined.CalendarMonth, "开始日期", startDate.value) {
        chooseDate(context, startDate.value) { startDate.value = it }
    }
    // A blank end date is displayed as a fixed label in place of a date.
    SettingsRow(
        Icons.Outlined.EventAvailable,
        "结束日期",
        endDate.value.ifBlank { "一直坚持" },
    ) {
        // Without an end date the picker opens at the start date.
        chooseDate(context, endDate.value.ifBlank { startDate.value }) { endDate.value = it }
    }
    // Clearing stores an empty string, which is the same blank state the row treats as having no
    // end date.
    if (endDate.value.isNotBlank()) TextButton({ endDate.value = "" }) { Text("清除结束日期") }
    // The goal stays a string. Per the help text, leaving it blank means the habit runs without a
    // total.
    HabitNumberField(
        totalGoal.value,
        { totalGoal.value = it },
        "累计目标（可留空）",
        Modifier.fillMaxWidth(),
        7,
    )
    // This range is static hint text shown under the field.
    Text("0–1000000", color = Muted, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 7.dp))
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("暂时歇一歇", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // The switch writes straight into paused. Per the help text, a paused habit gets no new
        // check-ins scheduled.
        Switch(paused.value, { paused.value = it })
    }
}
