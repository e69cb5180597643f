/*
 * Draws the reminder section of a column: a header with a help button, a settings row showing the
 * reminder time, and a clear button. The time lives in the caller's MutableState, which both the
 * picker callback and the clear button write.
 */
package com.torvivo.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun ColumnScope.ReminderRows(reminder: MutableState<String>, context: Context) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text("轻轻提醒", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
        HelpButton("打卡提醒", "在选中的日期提醒你。系统省电可能让通知稍晚到达，打开小步也会看到提示。")
    }
    // A blank value shows a placeholder instead of the time. The click lambda is remembered per
    // reminder and context, so SettingsRow receives a stable callback, and it reads reminder.value
    // at click time so the picker opens from the current time.
    SettingsRow(Icons.Outlined.NotificationsActive, "提醒时间", reminder.value.ifBlank { "还没设置" }, remember(reminder, context) { { chooseTime(context, reminder.value) { reminder.value = it } } })
    // Setting the empty string brings back the placeholder, and on recomposition this button
    // disappears.
    if (reminder.value.isNotBlank()) TextButton(remember(reminder) { { reminder.value = "" } }) { Text("清除提醒") }
}
