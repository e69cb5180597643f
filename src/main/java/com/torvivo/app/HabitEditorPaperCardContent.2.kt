package com.torvivo.app

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Content of the habit editor's date, goal and pause card.
@Composable
internal fun ColumnScope.HabitEditorPaperCardContent(
    context: Context,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    totalGoal: MutableState<String>,
    paused: MutableState<Boolean>,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weight takes up the spare width, which pushes the help button to the row's end.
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
    SettingsRow(Icons.Outlined.CalendarMonth, "开始日期", startDate.value) {
        chooseDate(context, startDate.value) { startDate.value = it }
    }
    // A blank end date means no end date. The row shows a label instead of an empty value.
    SettingsRow(
        Icons.Outlined.EventAvailable,
        "结束日期",
        endDate.value.ifBlank { "一直坚持" },
    ) {
        // Without an end date the picker opens at the start date.
        chooseDate(context, endDate.value.ifBlank { startDate.value }) { endDate.value = it }
    }
    // The clear button appears only while an end date is set. Clearing stores an empty string, so
    // the row above shows the open-ended label again and the picker falls back to the start date.
    if (endDate.value.isNotBlank()) TextButton({ endDate.value = "" }) { Text("清除结束日期") }
    HabitNumberField(
        totalGoal.value,
        { totalGoal.value = it },
        "累计目标（可留空）",
        Modifier.fillMaxWidth(),
        7,
    )
    // This label only displays the range, so keep it in step with whatever limit the goal field
    // applies.
    Text("0–1000000", color = Muted, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 7.dp))
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("暂时歇一歇", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // The switch writes straight into the caller's state. This card keeps no copy of its own.
        Switch(paused.value, { paused.value = it })
    }
}
