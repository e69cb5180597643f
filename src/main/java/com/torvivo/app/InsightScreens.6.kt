package com.torvivo.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.ZoneId
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun AiSettingsScreen(store: AppStore, onBack: () -> Unit) {
    // Only the open insight and its kind use rememberSaveable. After recreation the detail view
    // comes back, but historyVisible resets, so backing out of it returns straight to settings.
    var detailInsightId by rememberSaveable { mutableStateOf<String?>(null) }
    var historyFilter by rememberSaveable { mutableStateOf("daily") }
    var historyVisible by remember { mutableStateOf(false) }
    var showDisable by remember { mutableStateOf(false) }
    var showClear by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val localTimezone = ZoneId.systemDefault().id

    // The detail view wins over the history list. Its back action only clears detailInsightId, so
    // the user lands back in history because historyVisible is still true. Each early return skips
    // everything below, including this screen's BackHandler and dialogs.
    detailInsightId?.let { id ->
        InsightScreen(store, onBack = { detailInsightId = null }, initialInsightId = id, kind = historyFilter)
        return
    }
    if (historyVisible) {
        InsightHistoryScreen(
            store,
            onBack = { historyVisible = false },
            onOpen = { id, kind ->
                detailInsightId = id
                historyFilter = kind
            }
        )
        return
    }

    // This is only registered while neither sub-screen is shown.
    BackHandler { onBack() }
    // A null result from saveAiSettings clears any earlier error. saving disables the switch and
    // timezone button until the call finishes.
    fun save(body: JSONObject) {
        scope.launch {
            saving = true
            error = store.saveAiSettings(body)?.message
            saving = false
        }
    }
    // Keyed on onlineUserId, so settings are fetched again whenever the signed-in account changes.
    // It shares the saving flag and error slot with save().
    LaunchedEffect(store.onlineUserId) {
        saving = true
        error = store.refreshAiSettings()
        saving = false
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Paper).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        InsightHeader("回顾与 AI", onBack)
        SceneBanner(store.theme)

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("个人 AI 回顾", fontWeight = FontWeight.Bold, fontSize = 17.sp, modifier = Modifier.weight(1f))
            Switch(
                checked = store.aiSettings.enabled,
                onCheckedChange = { if (it) showDisable = true else save(JSONObject().put("enabled", false)) },
                enabled = !saving
            )
        }
        Text(
            if (store.aiSettings.enabled) "每天与每周，回顾自己的节奏。" else "个人 AI 回顾已关闭。",
            color = Muted,
            fontSize = 13.sp
        )
        if (!store.aiSettings.providerAvailable) {
            Text("模型服务暂不可用，启用后仍可查看基于记录的回顾。", color = Muted, fontSize = 13.sp)
        }

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Schedule, null, tint = LocalGarden.current.green)
            Column(Modifier.weight(1f).padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text("回顾时区", fontWeight = FontWeight.Medium, fontSize = 14.sp)
                Text(store.aiSettings.timezone, color = Muted, fontSize = 13.sp)
            }
        }
        // This compares ZoneId ids, for example "Asia/Shanghai". The button shows only when the
        // phone's zone differs from the stored review timezone.
        if (localTimezone != store.aiSettings.timezone) {
            OutlinedButton(
                onClick = { save(JSONObject().put("timezone", localTimezone)) },
                enabled = !saving
            ) { Text("改用手机时区：$localTimezone") }
        }

        SettingsRow(Icons.Outlined.History, "回顾与建议历史", "") { historyVisible = true }
        SettingsRow(Icons.Outlined.Tune, "恢复建议偏好", "${store.aiSettings.mutedCount} 项已关闭") { showClear = true }
        HelpButton(
            "个人回顾的数据范围",
            "启用后，服务端把目标名称、计划和打卡统计发送给 DeepSeek。随记正文、照片、账号凭据与位置不发送。\n\n" +
                "模型不能直接改目标。关闭后停止新个人模型请求，历史回顾和已确认计划仍保留。恢复建议偏好只清除暂停与不再推荐选择，不删除打卡、随记或已确认计划。\n\n" +
                "统计时区在这里确认；跨时区记录保留原日期，不重写历史。不同记录时区的数据不会硬凑成同一份完成率。"
        )
        if (saving) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
    }

    // The dialogs are emitted after the Column so they overlay the settings content.
    if (showDisable) {
        AlertDialog(
            onDismissRequest = { showDisable = false },
            confirmButton = {
                TextButton({ showDisable = false; save(JSONObject().put("enabled", true)) }) {
                    Text("仍然启用")
                }
            },
            dismissButton = { TextButton({ showDisable = false }) { Text("取消") } },
            title = { Text("启用个人 AI 回顾？") },
            text = {
                Text(
                    "将目标名称、计划及打卡统计发送给 DeepSeek，用于每日和每周回顾。不会发送随记正文、照片、账号凭据或位置。" +
                        "任何目标调整都要再由你确认。回顾时区使用 ${store.aiSettings.timezone}。"
                )
            }
        )
    }
    if (showClear) {
        AlertDialog(
            onDismissRequest = { showClear = false },
            confirmButton = {
                TextButton({ showClear = false; save(JSONObject().put("clearPreferences", true)) }) {
                    Text("恢复建议")
                }
            },
            dismissButton = { TextButton({ showClear = false }) { Text("取消") } },
            title = { Text("恢复隐藏建议？") },
            text = { Text("这只清除暂停和不再推荐的内容选择，不会删除打卡、随记或已确认计划。") }
        )
    }
}
