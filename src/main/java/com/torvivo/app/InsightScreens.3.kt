package com.torvivo.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.FactCheck
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun InsightScreen(
    store: AppStore,
    onBack: () -> Unit,
    habitId: String? = null,
    initialSelectedId: String? = null,
    initialKind: String = "daily"
) {
    var kind by rememberSaveable { mutableStateOf(initialKind) }
    var selectedId by rememberSaveable { mutableStateOf(initialSelectedId) }
    var selectedDate by rememberSaveable { mutableStateOf<String?>(null) }
    var historyOpen by rememberSaveable { mutableStateOf(false) }
    var settingsOpen by rememberSaveable { mutableStateOf(false) }
    var syncOpen by rememberSaveable { mutableStateOf(false) }
    // reload and review are plain remember, so after recreation the load effect runs again and
    // refetches.
    var reload by remember { mutableIntStateOf(0) }
    val stableHabitId = habitId
    // Seeded from the cached review for the starting kind, so the first frame has content before
    // loadInsight returns. A new user or habit resets it.
    var review by remember(store.onlineUserId, stableHabitId) {
        mutableStateOf<JSONObject?>(if (initialKind == "weekly") store.aiWeekly else store.aiDaily)
    }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var preview by remember { mutableStateOf<JSONObject?>(null) }
    var evidenceOpen by rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Records the decision on a suggestion, then closes the preview and reloads the review.
    fun decide(suggestion: JSONObject, accept: Boolean, later: Boolean = false) {
        scope.launch {
            busy = true
            error = null
            try {
                store.decideInsightSuggestion(suggestion.optString("id"), accept, later)
                // Preview is cleared only on success. On failure the dialog stays open and shows
                // the error inside it.
                preview = null
                reload += 1
            } catch (e: Exception) {
                error = insightError(e)
            } finally {
                busy = false
            }
        }
    }

    if (syncOpen) {
        // Closing sync or settings bumps reload, because either can change what loadInsight
        // returns.
        SyncScreen(store) { syncOpen = false; reload += 1 }
        return
    }
    if (settingsOpen) {
        AiSettingsScreen(store) { settingsOpen = false; reload += 1 }
        return
    }
    if (historyOpen) {
        // A history pick selects by date, and the id is cleared so the two selectors don't
        // conflict.
        InsightHistoryScreen(store, { historyOpen = false }) { selectedKind, date ->
            kind = selectedKind
            selectedId = null
            selectedDate = date
            historyOpen = false
            reload += 1
        }
        return
    }

    // Registered after the sub-screen early returns, so this handler and the load effect are not
    // composed while a sub-screen is shown. The effect relaunches when the main screen returns.
    BackHandler(onBack = onBack)
    // Any key change cancels the running load and starts a new one. Bumping reload forces a
    // refetch even when kind, id and date are unchanged.
    LaunchedEffect(kind, selectedId, selectedDate, reload, store.onlineUserId, habitId) {
        busy = true
        error = null
        // While loading, the cached latest review is shown only for the default view. A chosen id
        // or date starts from null so the latest cache never poses as an older review.
        review = if (selectedId == null && selectedDate == null) {
            if (kind == "weekly") store.aiWeekly else store.aiDaily
        } else {
            null
        }
        try {
            review = store.loadInsight(kind, selectedId, selectedDate)
        } catch (e: Exception) {
            error = insightError(e)
        } finally {
            busy = false
        }
    }

    Column(
        Modifier.fillMaxSize().background(Paper).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        InsightHeader(if (habitId == null) "小步回顾" else "目标回顾", onBack) {
            IconButton(onClick = { historyOpen = true }) { Icon(Icons.Outlined.History, contentDescription = "回顾历史") }
            IconButton(onClick = { settingsOpen = true }) { Icon(Icons.Outlined.Tune, contentDescription = "个人回顾设置") }
        }
        SceneBanner(store.theme)
        habitId?.let { id ->
            val habit = store.habits.firstOrNull { it.id == id }
            // Title falls back from the local habit, to the review's habit row, to a generic
            // label.
            Text(habit?.title ?: review?.optJSONObject("facts")?.optJSONArray("habits").jsonRows().find { it.optString("id") == id }
                ?.optString("title") ?: "这个小目标", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }

        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            SegmentedButton(
                selected = kind == "daily",
                onClick = { kind = "daily"; selectedId = null; selectedDate = null },
                shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2)
            ) { Text("日回顾") }
            SegmentedButton(
                selected = kind == "weekly",
                onClick = { kind = "weekly"; selectedId = null; selectedDate = null },
                shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2)
            ) { Text("周回顾") }
        }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
        if (store.syncConflict) OutlinedButton({ syncOpen = true }, Modifier.fillMaxWidth()) {
            Text("账号同步有更新，打开同步页查看")
        }

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            val range = review?.optJSONObject("range")
            // Left empty, not placeholder text, when the review has no range.
            val rangeText = if (review == null || range == null) "" else "${range.optString("start")} 至 ${range.optString("end")}"
            Text(rangeText, Modifier.weight(1f), color = Muted, fontSize = 13.sp)
            // Pins the view to the end of the shown range, so refresh reloads that period rather
            // than jumping to the latest. With no review loaded, the end is null and the latest
            // review is fetched.
            IconButton(onClick = {
                val end = review?.optJSONObject("range")?.optString("end")
                selectedDate = end
                selectedId = null
                reload += 1
            }, enabled = !busy) { Icon(Icons.Outlined.Refresh, contentDescription = "刷新回顾") }
        }

        if (!store.aiSettings.enabled) {
            Text("个人回顾尚未开启", fontWeight = FontWeight.Bold)
            WoodButton("设置个人回顾", { settingsOpen = true }, Modifier.fillMaxWidth(), icon = Icons.Outlined.Tune)
        }

        // Suppressed while loading so the empty state never flashes before the first result. The
        // wording depends on whether the load failed.
        if (!busy && review == null) LeafEmpty(if (error == null) "回顾还在等你" else "暂时无法读取回顾", "")
        review?.let { item ->
            val facts = item.optJSONObject("facts") ?: run {
                Text("回顾数据暂不完整，请刷新后重试。", color = Muted)
                return@let
            }
            val habitRows = facts.optJSONArray("habits").jsonRows()
                .filter { habitId == null || it.optString("id") == habitId }
            val weeklyRows = facts.optJSONArray("weeklyProgress").jsonRows()
                .filter { habitId == null || it.optString("id") == habitId }
            // The overview reads metrics from facts. A single habit uses its first matching row,
            // which is null when the habit has no row, and then the metric row is hidden.
            val metricSource = if (habitId == null) facts else habitRows.firstOrNull()

            metricSource?.let {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    InsightMetric(it.optInt("completed").toString(), "完整完成", Modifier.weight(1f))
                    // The overview takes the precomputed rate, while a habit row derives its rate
                    // through completionPercentage.
                    InsightMetric(if (habitId == null) facts.percentage("completionRate") else it.completionPercentage(), "完成率", Modifier.weight(1f))
                    InsightMetric(it.percentage("progressRate"), "阶段进度", Modifier.weight(1f))
                }
            }
            if (habitId == null) {
                Text("可分析 ${facts.optInt("observedDays")} 天 · 未知 ${facts.optInt("unknownDays")} 天", fontSize = 12.sp, color = Muted)
            } else if (metricSource != null) {
                // The planned count means settled weeks for weekly habits and analysable plan days
                // otherwise.
                Text("这个目标 · ${metricSource.optInt("planned")} ${if (metricSource.optString("cycle") == "weekly") "个已结算周计划" else "个可分析计划日"}", fontSize = 12.sp, color = Muted)
            } else if (weeklyRows.isEmpty()) {
                Text("这段时间还没有这个目标的可分析记录。", fontSize = 14.sp, color = Muted, lineHeight = 24.sp)
            }
            weeklyRows.forEach { weekly ->
                Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text(
                        "${weekly.optString("title")} · ${weekly.optInt("count")} / ${weekly.optInt("target")} ${weekly.optString("unit")}",
                        fontSize = 15.sp, fontWeight = FontWeight.Medium
                    )
                    Text(
                        "${weekly.optString("start")} 至 ${weekly.optString("end")} · 截至 ${weekly.optString("asOf")}",
                        fontSize = 12.sp, color = Muted
                    )
                    if (!weekly.optBoolean("coverageComplete")) {
                        Text("周期覆盖未完整，以上为已同步进度。", fontSize = 12.sp, color = Muted)
                    }
                }
            }
            Text(
                "数据截至 ${timestamp(facts.optString("asOf"), store.aiSettings.timezone)} · ${store.aiSettings.timezone}",
                fontSize = 11.sp, color = Muted
            )

            if (item.optBoolean("dataChanged")) {
                Text("这份回顾的依据有更新，请刷新后再决定。", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
            }
            // Statuses other than these three add no message.
            when (item.optString("status")) {
                "pending" -> Text("回顾正在整理，稍后刷新即可。", color = Muted)
                "empty" -> Text("这段时间还没有可分析的计划记录。", color = Muted)
                "not_ready" -> Text("早晨七点后，来看看这段时间。", color = Muted)
            }

            val narrative = item.optJSONObject("narrative")
            // For a single habit, keep only observations whose evidence all points at that habit.
            val observations = narrative?.optJSONArray("observations").jsonRows()
                .filter { observation ->
                    habitId == null || observation.optJSONArray("evidenceIds")?.let { ids ->
                        ids.length() > 0 && (0 until ids.length()).all { ids.optString(it) == "habit:$habitId" }
                    } == true
                }
            if (habitId == null) {
                Text(narrative?.optString("headline")?.takeIf { it.isNotBlank() } ?: "把走过的小步，好好收下",
                    fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            if (observations.isNotEmpty()) {
                Text(if (item.optString("source") == "deepseek") "AI 观察" else "基于记录的回顾",
                    fontSize = 11.sp, color = Muted)
            }
            observations.forEach { Text(it.optString("text"), fontSize = 15.sp, lineHeight = 26.sp) }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("记录依据", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                IconButton(onClick = { evidenceOpen = !evidenceOpen }) {
                    Icon(
                        if (evidenceOpen) Icons.Outlined.ExpandLess else Icons.Outlined.FactCheck,
                        contentDescription = "查看回顾依据"
                    )
                }
            }
            if (evidenceOpen) {
                val evidenceRows = facts.optJSONArray("evidence").jsonRows()
                    .filter { habitId == null || it.optString("id") == "habit:$habitId" }
                // The overview shows nothing here when evidence is empty. Only the single-habit
                // view explains the absence.
                if (habitId != null && evidenceRows.isEmpty()) {
                    Text("还没有形成这个目标的调整依据。", fontSize = 13.sp, color = Muted)
                }
                evidenceRows.forEach { evidence ->
                    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Text(evidence.optString("title"), fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        Text(evidence.optString("text"), fontSize = 13.sp, color = Muted, lineHeight = 22.sp)
                    }
                }
                if (habitId == null) {
                    // Per-day rows appear only in the overview. Rows not marked known show a
                    // coverage notice instead of numbers.
                    facts.optJSONArray("daily").jsonRows().forEach { row ->
                        val line = "${row.optString("date")}  " + if (row.optBoolean("known")) {
                            "完成 ${row.optInt("completed")} / ${row.optInt("planned")} · 进度 ${row.percentage("progressRate")}"
                        } else "覆盖记录未知"
                        Text(line, fontSize = 12.sp, color = Muted)
                    }
                }
            }
            // At most eight habit rows are listed.
            val planRows = habitRows.take(8)
            planRows.forEach {
                val streak = it.optInt("streak")
                val unit = if (it.optString("cycle") == "weekly") "周" else "个计划日"
                // A limited streak is a lower bound, shown as "at least N". A limited streak of
                // zero is shown as still accumulating instead of as zero.
                val streakLabel = if (streak == 0 && it.optBoolean("streakLimited")) "连续记录待积累"
                else "连续${if (it.optBoolean("streakLimited")) "至少" else ""} $streak $unit"
                Text("${it.optString("title")} · 完成 ${it.optInt("completed")} / ${it.optInt("planned")} · $streakLabel",
                    fontSize = 12.sp, color = Muted)
            }

            HorizontalDivider(color = Ink.copy(alpha = 0.15f))
            Text("可以试试的小调整", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // Suggestions without both "from" and "to" objects are dropped here, so the preview
            // dialog's getJSONObject calls never throw, because preview is only ever set from this
            // filtered list.
            val suggestions = item.optJSONArray("suggestions").jsonRows()
                .filter { suggestion ->
                    (habitId == null || suggestion.optString("habitId") == habitId) &&
                        suggestion.optJSONObject("from") != null &&
                        suggestion.optJSONObject("to") != null
                }
            if (suggestions.isEmpty()) {
                Text(when {
                    habitId == null -> "暂时没有新的调整建议。按自己的节奏继续记录就好。"
                    // An empty list for a weekly habit is explained by weekly settlement. The
                    // cycle is checked on the local habit first, then on the metric row.
                    store.habits.find { it.id == habitId }?.cycle == "weekly" ||
                        metricSource?.optString("cycle") == "weekly" ->
                        "周计划按周结算，暂不生成调整建议。"
                    else -> "暂时没有新的调整建议。按自己的节奏继续记录就好。"
                }, fontSize = 13.sp, color = Muted, lineHeight = 22.sp)
            }
            suggestions.forEach { suggestion ->
                SuggestionItem(
                    suggestion,
                    busy || (item.optBoolean("dataChanged") && suggestion.optString("status") == "proposed"),
                    { preview = suggestion },
                    { decide(suggestion, false) },
                    { decide(suggestion, false, true) },
                    {
                        scope.launch {
                            busy = true
                            error = null
                            try {
                                store.dismissInsightSuggestion(suggestion.optString("id"))
                                reload += 1
                            } catch (e: Exception) {
                                error = insightError(e)
                            } finally {
                                busy = false
                            }
                        }
                    }
                )
            }
        }
        Spacer(Modifier.height(16.dp))
    }

    preview?.let { item ->
        val from = item.getJSONObject("from")
        val to = item.getJSONObject("to")
        AlertDialog(
            onDismissRequest = { if (!busy) preview = null },
            confirmButton = {
                TextButton(
                    onClick = { decide(item, true) },
                    enabled = !busy
                ) { Text("确认调整") }
            },
            dismissButton = {
                TextButton(onClick = { preview = null }, enabled = !busy) { Text("取消") }
            },
            title = { Text("确认调整「${item.optString("habitTitle")}」") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The unit comes from "from" only, so both targets are shown in the original
                    // unit.
                    Text("每天目标：${from.optInt("target")} → ${to.optInt("target")} ${from.optString("unit")}")
                    Text("原安排：${from.optJSONArray("days").dayNames()}")
                    Text("新安排：${to.optJSONArray("days").dayNames()}")
                    Text("${item.optString("effectiveDate")} 起生效")
                    Text(
                        "完成奖励 ${from.optInt("reward")}，未完成扣除 ${from.optInt("penalty")}，保持原设置。提醒 ${from.optString("reminderTime").ifBlank { "未设置" }}，保持不变。",
                        fontSize = 13.sp
                    )
                    // The dialog states that only the plan from the effective date changes.
                    // Reward, penalty and reminder come from "from" and are shown as kept.
                    Text("今天及历史记录不重算。", fontSize = 13.sp, color = Muted)
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
                    if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }
        )
    }
}
