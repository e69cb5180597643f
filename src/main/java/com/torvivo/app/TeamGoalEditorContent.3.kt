package com.torvivo.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlin.text.take

/**
 * Edits are written straight into the caller's state holders, so the caller sees the current
 * values without any callback.
 */
private class TeamGoalEditorContent(
    private val context: Context,
    private val reward: MutableState<String>,
    private val penalty: MutableState<String>,
    private val reminderTime: MutableState<String>
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("努力值与提醒", Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            HelpButton("努力值怎样结算", "完成按比例获得努力值，未完成在周期结束后扣除；设置为 0 就不扣分。")
        }
        // Both fields keep only digits, at most five of them.
        Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Filtering runs before take, so pasted "12a345678" keeps its first five digits,
            // "12345". The Number keyboard is only a hint; this filter is the real limit.
            OutlinedTextField(reward.value, { reward.value = it.filter(Char::isDigit).take(5) }, label = { Text("奖励", maxLines = 1) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.weight(1f))
            OutlinedTextField(penalty.value, { penalty.value = it.filter(Char::isDigit).take(5) }, label = { Text("扣分", maxLines = 1) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.weight(1f))
        }
        // A blank time means no reminder and shows the placeholder. The picker is handed
        // reminderTime itself.
        SettingsRow(Icons.Outlined.NotificationsActive, "提醒时间", reminderTime.value.ifBlank { "还没设置" }) { chooseTime(context, reminderTime) }
        // A reminder is removed by setting an empty string, so this button appears only while a
        // time is set.
        if (reminderTime.value.isNotBlank()) TextButton({ reminderTime.value = "" }) { Text("不设置提醒") }
    }
}
