package com.torvivo.app

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Edits the caller's state holders in place; chooseDate gets the current date string and a
 * callback for the picked one.
 */
@Suppress("FunctionName")
@Composable
internal fun ColumnScope.TeamGoalEditorContent(
    context: Context,
    chooseDate: (Context, String, (String) -> Unit) -> Unit,
    startDate: androidx.compose.runtime.MutableState<String>,
    endDate: androidx.compose.runtime.MutableState<String>,
    totalGoal: androidx.compose.runtime.MutableState<String>,
    paused: androidx.compose.runtime.MutableState<Boolean>,
) {
    Text("生效与累计", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    SettingsRow(Icons.Outlined.CalendarMonth, "开始日期", startDate.value) {
        chooseDate(context, startDate.value) { startDate.value = it }
    }
    SettingsRow(Icons.Outlined.EventAvailable, "结束日期", endDate.value.ifBlank { "一直坚持" }) {
        // A blank end date means the goal has no end, so the picker opens at the start date
        // instead of an empty value.
        chooseDate(context, endDate.value.ifBlank { startDate.value }) { endDate.value = it }
    }
    // Clearing back to "no end" is offered only once an end date has been set.
    if (endDate.value.isNotBlank()) {
        TextButton(onClick = { endDate.value = "" }) { Text("改为一直坚持") }
    }
    // Only digits are kept and at most seven, so pasted text like "1,234.5" becomes "12345" and
    // the value never exceeds 9999999, which fits in an Int.
    OutlinedTextField(
        value = totalGoal.value,
        onValueChange = { value -> totalGoal.value = value.filter(Char::isDigit).take(7) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("目标总量") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
    Row(modifier = Modifier.fillMaxWidth().padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("暂时歇一歇", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Switch(checked = paused.value, onCheckedChange = { paused.value = it })
    }
}
