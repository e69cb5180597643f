/*
 * Renders a review-and-suggestion feature in Jetpack Compose: a home strip, the review screen, a
 * history list and a settings screen. All of them are fed by AppStore calls that return or cache
 * org.json objects, which the screens read with opt getters. A sub-screen opens when a remembered
 * flag or id is set, so the caller renders that screen and returns early; state remembered before
 * the return survives while the caller is hidden. Closing a sub-screen usually increments a reload
 * counter that is a key of the loading LaunchedEffect, which forces a fresh fetch. Decisions,
 * dismissals and settings saves run in a remembered coroutine scope, and a busy or saving flag
 * disables the controls until the call ends.
 */
package com.torvivo.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.FactCheck
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Help text passed to HelpButton by InsightHeader, so the review, history and settings screens all
 * show the same explanation behind their header help icon.
 */
private const val AI_HELP = "每天早晨七点后可回顾昨天；周一可回顾上周，不额外发送系统通知。\n\n数字由服务端按已同步记录计算。完整完成率与阶段进度分别统计；缺少覆盖记录或时区不一致的日期标为未知，不视为失败。连续记录仅沿可核对的计划日计算，休息日跳过。周计划按周结算，本版暂不生成周计划调整建议。\n\nAI 观察不等于确定原因。回顾不分析随记、照片或位置，也不会自动修改目标。调整前会展示数量、星期、生效日及努力值；确认后次日生效，历史和今天保持原规则。\n\n记录不足时先积累。一般至少七个可分析计划日才提出数量建议；同一目标一周最多主动提出一次。暂不调整后暂停一周，不再推荐可在设置中恢复。\n\n未配置模型或请求失败时，展示基于记录的回顾。补同步后旧回顾会标记依据已变化，可刷新读取新结果。"

/**
 * Called from catch blocks; a CancellationException is rethrown so that a cancelled coroutine (an
 * effect whose keys changed, or a composable that left composition) ends normally instead of being
 * shown as an error. Any other exception becomes its message, or a fixed fallback when the message
 * is null.
 */
private fun insightError(error: Exception): String {
    if (error is CancellationException) throw error
    return error.message ?: "暂时无法读取回顾"
}

/**
 * jsonDays supplies day numbers, which are sorted and used as indexes into a table where index 0
 * is empty and 1 to 7 run Monday to Sunday; for example days [3, 1] become indexes 1 and 3, joined
 * after the prefix character. An empty list yields the prefix alone.
 */
private fun dayNames(days: JSONArray?): String = "周" + jsonDays(days).sorted().joinToString("、") { listOf("", "一", "二", "三", "四", "五", "六", "日")[it] }

/**
 * A missing key or a JSON null gives the no-data placeholder. Whole numbers drop the decimal part,
 * so 75.0 shows as "75%" while 62.5 shows as "62.5%".
 */
private fun percentage(row: JSONObject, key: String): String =
    if (row.isNull(key) || !row.has(key)) "暂无"
    else row.optDouble(key).let { if (it % 1.0 == 0.0) "${it.toInt()}%" else "$it%" }

/**
 * Computes completed/planned as a percentage rounded to one decimal place, then routes it through
 * percentage so the formatting matches server rates; for example 2 of 3 gives 2000/3 = 666.67,
 * rounded to 667, divided by 10 to give "66.7%". A planned value of zero or less returns the
 * placeholder, so there is never a division by zero.
 */
private fun completionPercentage(row: JSONObject): String {
    val planned = row.optInt("planned")
    return if (planned <= 0) "暂无"
    else percentage(JSONObject().put("rate", (row.optInt("completed") * 1000.0 / planned).roundToInt() / 10.0), "rate")
}

/**
 * Parses an ISO-8601 instant and shows it as month-day hour:minute in the given zone. Any failure,
 * such as an empty value or an unknown zone id, yields the not-yet-synced text instead of
 * throwing.
 */
private fun timestamp(value: String, zone: String): String = runCatching {
    Instant.parse(value).atZone(ZoneId.of(zone)).format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))
}.getOrElse { "尚未同步" }

/**
 * Shared top bar: a back button, a title that takes the remaining width, any caller-supplied
 * action icons, and then the help button, which is placed last in every use.
 */
@Composable
private fun InsightHeader(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onBack) { Icon(Icons.Default.ArrowBack, stringResource(R.string.action_back)) }
        Text(title, Modifier.weight(1f), fontSize = 21.sp, fontWeight = FontWeight.Bold)
        actions()
        HelpButton("回顾与建议", AI_HELP)
    }
}

/**
 * The caller passes a weighted modifier so that three metrics split one row evenly.
 */
@Composable
private fun InsightMetric(value: String, label: String, modifier: Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(label, Modifier.padding(top = 5.dp), color = Muted, fontSize = 11.sp)
    }
}

// AI home strip: a recap row that loads the daily insight and shows its headline or a fallback.
@Composable
fun AiHomeStrip(store: AppStore, today: LocalDate, open: () -> Unit) {
    // Scope for the refresh and hide buttons; their coroutines outlive a single click but are
    // cancelled when the strip leaves composition.
    val scope = rememberCoroutineScope()
    var error by remember { mutableStateOf<String?>(null) }
    // Restarts when the user, the enabled flag or the local date changes, so a new day triggers a
    // new load. The effect is declared before the visibility check below, which keeps its position
    // in composition stable. The result of loadInsight is not used here; the text below reads
    // store.aiDaily.
    LaunchedEffect(store.onlineUserId, store.aiSettings.enabled, today) {
        if (store.aiSettings.enabled) {
            try {
                store.loadInsight("daily")
            } catch (exception: Exception) {
                // A cancellation is rethrown by insightError, so only real failures set the error
                // text.
                error = insightError(exception)
            }
        }
    }
    // Hidden when AI is off or the user dismissed the strip for the current server day
    if (!store.aiSettings.enabled || store.aiSettings.homeHiddenDate == store.aiSettings.serverDate) return
    Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Outlined.AutoAwesome, null, tint = LocalGarden.current.green)
        Column(Modifier.weight(1f).clickable(onClick = open).padding(horizontal = 12.dp)) {
            Text("昨日回顾", fontWeight = FontWeight.Bold, fontSize = 14.sp)
            // The fallback applies only when there is no cached daily review or it has no
            // narrative object; a narrative without a headline makes optString return an empty
            // string instead. Which fallback is shown depends on whether the last load failed.
            Text(
                store.aiDaily?.optJSONObject("narrative")?.optString("headline")
                    ?: if (error == null) "回头看看走过的一小步" else "回顾暂时无法读取",
                color = Muted,
                fontSize = 12.sp
            )
        }
        IconButton(onClick = open) { Icon(Icons.Outlined.AutoAwesome, "查看") }
        IconButton(onClick = {
            scope.launch {
                try {
                    // force = true asks for the daily review again; the empty callback ignores any
                    // streamed pieces. The error is cleared only after the call returns without
                    // throwing.
                    store.streamInsight("daily", force = true) { }
                    error = null
                } catch (exception: Exception) { error = insightError(exception) }
            }
        }) { Icon(Icons.Outlined.Refresh, "重新生成") }
        IconButton(onClick = {
            scope.launch { store.saveAiSettings(JSONObject().put("homeHiddenDate", store.aiSettings.serverDate)) }
        }) { Icon(Icons.Outlined.Close, "今天不再显示") }
    }
}

/**
 * habitId narrows every section to one habit. initialSelectedId opens a specific stored review
 * instead of the current one, and initialKind chooses daily or weekly.
 */
@Composable
fun InsightScreen(
    store: AppStore,
    onBack: () -> Unit,
    habitId: String? = null,
    initialSelectedId: String? = null,
    initialKind: String = "daily"
) {
    // Selection and open sub-screen flags use rememberSaveable, so they survive recreation. The
    // loaded review, busy flag and error use plain remember, so they reset and are refetched by
    // the effect.
    var kind by rememberSaveable { mutableStateOf(initialKind) }
    var selectedId by rememberSaveable { mutableStateOf(initialSelectedId) }
    var selectedDate by rememberSaveable { mutableStateOf<String?>(null) }
    var historyOpen by rememberSaveable { mutableStateOf(false) }
    var settingsOpen by rememberSaveable { mutableStateOf(false) }
    var syncOpen by rememberSaveable { mutableStateOf(false) }
    // Incrementing this key reruns the loading effect even when kind, id and date are unchanged.
    var reload by remember { mutableIntStateOf(0) }
    // Reset when the user or habit changes. It starts from the store's cached review of the
    // initial kind, so content can appear before the first fetch ends.
    var review by remember(store.onlineUserId, habitId) {
        mutableStateOf<JSONObject?>(if (initialKind == "weekly") store.aiWeekly else store.aiDaily)
    }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The suggestion whose impact dialog is open; null means no dialog.
    var preview by remember { mutableStateOf<JSONObject?>(null) }
    var evidenceOpen by rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Records the decision on a suggestion, then closes the preview and reloads the review.
    fun decide(suggestion: JSONObject, accept: Boolean, later: Boolean = false) {
        // busy disables every suggestion action until the call ends. preview is cleared only on
        // success, so after a failure the dialog stays open and shows the error inside it.
        scope.launch {
            busy = true
            error = null
            try {
                // The callers map the actions as follows: accept comes from the dialog, (false,
                // later = true) is "later", and (false, false) is "never suggest again".
                store.decideInsightSuggestion(suggestion.optString("id"), accept, later)
                preview = null
                reload += 1
            } catch (e: Exception) {
                error = insightError(e)
            } finally {
                busy = false
            }
        }
    }

    // Sub-screens return before BackHandler and the loading effect, so only the sub-screen handles
    // Back. The effect leaves composition while a sub-screen shows, and it runs again when the
    // flag clears; the reload bump also changes its keys.
    if (syncOpen) {
        SyncScreen(store) { syncOpen = false; reload += 1 }
        return
    }
    if (settingsOpen) {
        AiSettingsScreen(store) { settingsOpen = false; reload += 1 }
        return
    }
    // Back from history only closes it. A pick switches kind as well, because a review from
    // history can be weekly while daily is selected.
    if (historyOpen) {
        // A history pick selects by id, and the date is cleared so the two selectors don't
        // conflict.
        InsightHistoryScreen(store, { historyOpen = false }) { id, selectedKind ->
            kind = selectedKind
            selectedId = id
            selectedDate = null
            historyOpen = false
            reload += 1
        }
        return
    }

    // Registered only for the main view, after every early return.
    BackHandler(onBack = onBack)
    // With no id or date selected, the cached current review of the kind is shown while loading.
    // With a specific selection the review is cleared, so an older review never appears under a
    // new selection. If the load fails, the cached review stays on screen next to the error.
    LaunchedEffect(kind, selectedId, selectedDate, reload, store.onlineUserId, habitId) {
        busy = true
        error = null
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
        // The header actions open history or settings; both flags are handled by the early returns
        // above.
        InsightHeader(if (habitId == null) "小步回顾" else "目标回顾", onBack) {
            IconButton(onClick = { historyOpen = true }) { Icon(Icons.Outlined.History, contentDescription = "回顾历史") }
            IconButton(onClick = { settingsOpen = true }) { Icon(Icons.Outlined.Tune, contentDescription = "个人回顾设置") }
        }
        SceneBanner(store.theme)
        // The title comes from the local habit list first, then from the review's habit facts with
        // the same id, and otherwise from a generic label.
        habitId?.let { id ->
            val habit = store.habits.firstOrNull { it.id == id }
            Text(habit?.title ?: jsonRows(review?.optJSONObject("facts")?.optJSONArray("habits")).find { it.optString("id") == id }
                ?.optString("title") ?: "这个小目标", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }

        // Switching kind clears id and date, so the effect loads the current review of that kind.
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
        // Opens SyncScreen; closing it bumps reload so the review reflects newly synced records.
        if (store.syncConflict) OutlinedButton({ syncOpen = true }, Modifier.fillMaxWidth()) {
            Text("账号同步有更新，打开同步页查看")
        }

        // The range text is empty until a review with a range object is loaded.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            val range = review?.optJSONObject("range")
            val rangeText = if (review == null || range == null) "" else "${range.optString("start")} 至 ${range.optString("end")}"
            Text(rangeText, Modifier.weight(1f), color = Muted, fontSize = 13.sp)
            // Refreshing pins the selection to the end date of the shown range and drops any id;
            // the reload bump reruns the effect even when that date is already selected. With no
            // review loaded, selectedDate becomes null and the current review is fetched.
            IconButton(onClick = {
                selectedDate = review?.optJSONObject("range")?.optString("end")
                selectedId = null
                reload += 1
            }, enabled = !busy) { Icon(Icons.Outlined.Refresh, contentDescription = "刷新回顾") }
        }

        // The prompt is added above the review; a review that was loaded still renders below it.
        if (!store.aiSettings.enabled) {
            Text("个人回顾尚未开启", fontWeight = FontWeight.Bold)
            WoodButton("设置个人回顾", { settingsOpen = true }, Modifier.fillMaxWidth(), icon = Icons.Outlined.Tune)
        }

        // The empty state appears only after loading ends with nothing to show, and its text
        // depends on whether the load failed.
        if (!busy && review == null) LeafEmpty(if (error == null) "回顾还在等你" else "暂时无法读取回顾", "")
        review?.let { item ->
            val facts = item.optJSONObject("facts") ?: run {
                Text("回顾数据暂不完整，请刷新后重试。", color = Muted)
                return@let
            }
            // In single-habit view, habit rows and weekly progress rows are kept only when their
            // id equals habitId.
            val habitRows = jsonRows(facts.optJSONArray("habits"))
                .filter { habitId == null || it.optString("id") == habitId }
            val weeklyRows = jsonRows(facts.optJSONArray("weeklyProgress"))
                .filter { habitId == null || it.optString("id") == habitId }
            // The overall view takes its totals from facts itself, and the single-habit view takes
            // them from that habit's first row. When the habit has no row this is null, and the
            // metric row is skipped.
            val metricSource = if (habitId == null) facts else habitRows.firstOrNull()

            metricSource?.let {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    InsightMetric(it.optInt("completed").toString(), "完整完成", Modifier.weight(1f))
                    // The overall rate is the server's completionRate. Per habit it is derived
                    // from completed and planned, so 3 of 4 shows as "75%".
                    InsightMetric(if (habitId == null) percentage(facts, "completionRate") else completionPercentage(it), "完成率", Modifier.weight(1f))
                    InsightMetric(percentage(it, "progressRate"), "阶段进度", Modifier.weight(1f))
                }
            }
            // In single-habit view the no-records line appears only when the habit has neither a
            // metric row nor a weekly row.
            if (habitId == null) {
                Text("可分析 ${facts.optInt("observedDays")} 天 · 未知 ${facts.optInt("unknownDays")} 天", fontSize = 12.sp, color = Muted)
            } else if (metricSource != null) {
                // A weekly habit counts settled weeks; any other cycle counts plan days.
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
                    // optBoolean defaults to false, so a missing coverage flag also shows the
                    // partial-coverage note.
                    if (!weekly.optBoolean("coverageComplete")) {
                        Text("周期覆盖未完整，以上为已同步进度。", fontSize = 12.sp, color = Muted)
                    }
                }
            }
            // The snapshot time is shown in the review timezone from settings; a missing or
            // unparsable value shows the not-synced text.
            Text(
                "数据截至 ${timestamp(facts.optString("asOf"), store.aiSettings.timezone)} · ${store.aiSettings.timezone}",
                fontSize = 11.sp, color = Muted
            )

            // The same flag disables proposed suggestions further down, so a decision cannot be
            // made on outdated data.
            if (item.optBoolean("dataChanged")) {
                Text("这份回顾的依据有更新，请刷新后再决定。", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
            }
            // Status values other than these three add no line.
            when (item.optString("status")) {
                "pending" -> Text("回顾正在整理，稍后刷新即可。", color = Muted)
                "empty" -> Text("这段时间还没有可分析的计划记录。", color = Muted)
                "not_ready" -> Text("早晨七点后，来看看这段时间。", color = Muted)
            }

            // When the narrative is missing, observations are empty and the headline falls back.
            // In single-habit view an observation is dropped if it has no evidence ids, or if any
            // id differs from "habit:<habitId>"; for example ["habit:a", "habit:b"] is dropped for
            // habit a.
            val narrative = item.optJSONObject("narrative")
            // For a single habit, keep only observations whose evidence all points at that habit.
            val observations = jsonRows(narrative?.optJSONArray("observations"))
                .filter { observation ->
                    habitId == null || observation.optJSONArray("evidenceIds")?.let { ids ->
                        ids.length() > 0 && (0 until ids.length()).all { ids.optString(it) == "habit:$habitId" }
                    } == true
                }
            if (habitId == null) {
                // The headline is hidden in single-habit view and replaced by a fixed line when it
                // is blank or missing.
                Text(narrative?.optString("headline")?.takeIf { it.isNotBlank() } ?: "把走过的小步，好好收下",
                    fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            if (observations.isNotEmpty()) {
                // The label marks whether the observations came from one particular model source
                // or from the record-based fallback.
                Text(if (item.optString("source") == "deepseek") "AI 观察" else "基于记录的回顾",
                    fontSize = 11.sp, color = Muted)
            }
            observations.forEach { Text(it.optString("text"), fontSize = 15.sp, lineHeight = 26.sp) }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("记录依据", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                // Toggles the evidence section; its icon changes to a collapse arrow while the
                // section is open.
                IconButton(onClick = { evidenceOpen = !evidenceOpen }) {
                    Icon(
                        if (evidenceOpen) Icons.Outlined.ExpandLess else Icons.Outlined.FactCheck,
                        contentDescription = "查看回顾依据"
                    )
                }
            }
            if (evidenceOpen) {
                // Evidence ids use the same "habit:<id>" form as the observation filter above.
                val evidenceRows = jsonRows(facts.optJSONArray("evidence"))
                    .filter { habitId == null || it.optString("id") == "habit:$habitId" }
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
                    // Per-day lines appear only in the overall view; days not marked known show
                    // the coverage-unknown text instead of counts.
                    jsonRows(facts.optJSONArray("daily")).forEach { row ->
                        val line = "${row.optString("date")}  " + if (row.optBoolean("known")) {
                            "完成 ${row.optInt("completed")} / ${row.optInt("planned")} · 进度 ${percentage(row, "progressRate")}"
                        } else "覆盖记录未知"
                        Text(line, fontSize = 12.sp, color = Muted)
                    }
                }
            }
            // At most eight habit summary lines are shown.
            habitRows.take(8).forEach {
                val streak = it.optInt("streak")
                val unit = if (it.optString("cycle") == "weekly") "周" else "个计划日"
                // streakLimited marks the count as a lower bound. For example, streak 3 with the
                // flag shows "at least 3", while streak 0 with the flag shows the
                // still-accumulating text.
                val streakLabel = if (streak == 0 && it.optBoolean("streakLimited")) "连续记录待积累"
                else "连续${if (it.optBoolean("streakLimited")) "至少" else ""} $streak $unit"
                Text("${it.optString("title")} · 完成 ${it.optInt("completed")} / ${it.optInt("planned")} · $streakLabel",
                    fontSize = 12.sp, color = Muted)
            }

            HorizontalDivider(color = Ink.copy(alpha = 0.15f))
            Text("可以试试的小调整", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // Suggestions without both from and to objects are dropped, because SuggestionItem and
            // the preview dialog read them with getJSONObject, which throws when they are missing.
            val suggestions = jsonRows(item.optJSONArray("suggestions"))
                .filter { suggestion ->
                    (habitId == null || suggestion.optString("habitId") == habitId) &&
                        suggestion.optJSONObject("from") != null &&
                        suggestion.optJSONObject("to") != null
                }
            if (suggestions.isEmpty()) {
                // In single-habit view, the weekly message is chosen when either the local habit
                // or the review's habit row has a weekly cycle.
                Text(when {
                    habitId == null -> "暂时没有新的调整建议。按自己的节奏继续记录就好。"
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
                    { decide(suggestion, false, true) },
                    { decide(suggestion, false) },
                    {
                        // The cancel action dismisses the suggestion through the store and reloads
                        // the review. It uses the same busy and error handling as decide but
                        // leaves preview untouched.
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

    // preview is set only from the filtered list above, so from and to are present here.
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
                    // The unit is taken from the old settings, and only the target count changes.
                    Text("每天目标：${from.optInt("target")} → ${to.optInt("target")} ${from.optString("unit")}")
                    Text("原安排：${dayNames(from.optJSONArray("days"))}")
                    Text("新安排：${dayNames(to.optJSONArray("days"))}")
                    Text("${item.optString("effectiveDate")} 起生效")
                    // Reward, penalty and reminder are read only from the old settings, matching
                    // the text saying they stay as they are.
                    Text(
                        "完成奖励 ${from.optInt("reward")}，未完成扣除 ${from.optInt("penalty")}，保持原设置。提醒 ${from.optString("reminderTime").ifBlank { "未设置" }}，保持不变。",
                        fontSize = 13.sp
                    )
                    Text("今天及历史记录不重算。", fontSize = 13.sp, color = Muted)
                    // Shown inside the dialog because decide keeps the dialog open when the call
                    // fails.
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
                    if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }
        )
    }
}

// Draws one suggestion card: its title with a menu while still proposed, the rationale,
// the change summary and the actions or state line for its status.
@Composable
private fun SuggestionItem(item: JSONObject, busy: Boolean, onPreview: () -> Unit, onLater: () -> Unit, onNever: () -> Unit, onCancel: () -> Unit) {
    // Menu state is remembered per card position inside the caller's forEach.
    val menuOpen = remember { mutableStateOf(false) }
    PaperCard(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(item.optString("habitTitle"), Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // The overflow menu, whose only entry is the never-suggest action, is offered only
            // while the suggestion is still proposed.
            if (item.optString("status") == "proposed") Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { menuOpen.value = true }) { Icon(Icons.Filled.MoreVert, "更多") }
                DropdownMenu(menuOpen.value, { menuOpen.value = false }) {
                    DropdownMenuItem(text = { Text("不再建议这个目标") }, onClick = { menuOpen.value = false; onNever() }, enabled = !busy)
                }
            }
        }
        Text(item.optString("rationale"), Modifier.padding(vertical = 10.dp), fontSize = 14.sp, lineHeight = 23.sp)
        val from = item.getJSONObject("from"); val to = item.getJSONObject("to")
        // A "target" type shows the old and new counts with the unit; any other type shows the old
        // and new weekday lists.
        val change = if (item.optString("type") == "target") "${from.optInt("target")} → ${to.optInt("target")} ${from.optString("unit")}" else "${dayNames(from.optJSONArray("days"))} → ${dayNames(to.optJSONArray("days"))}"
        Text(change, color = LocalGarden.current.green, fontWeight = FontWeight.Bold)
        // Proposed cards get the later and preview buttons, scheduled ones get a cancel button,
        // and every other status gets a read-only line.
        when (item.optString("status")) {
            "proposed" -> Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = onLater, enabled = !busy) { Text("以后再说", maxLines = 1) }
                Button(onClick = onPreview, Modifier.weight(1f), enabled = !busy) { Text("查看影响", maxLines = 1) }
            }
            "scheduled" -> {
                Text("已确认 · ${item.optString("effectiveDate")} 生效", Modifier.padding(top = 10.dp), fontSize = 12.sp)
                // Cancel calls onCancel, which the review screen wires to
                // dismissInsightSuggestion.
                TextButton(onCancel, enabled = !busy) { Text("取消") }
            }
            else -> Text(when (item.optString("status")) {
                "active" -> "调整已生效"
                "declined" -> "暂不调整，先保持原来的节奏"
                "cancelled" -> "已取消"
                "muted" -> "已关闭这个目标的主动建议"
                "superseded" -> "已由后续手动编辑替代"
                else -> "依据或目标已变化，请读取新的回顾"
            }, Modifier.padding(top = 10.dp), color = Muted, fontSize = 12.sp)
        }
    }
}

/**
 * onOpen receives a review id and its kind. Data is fetched once per user and is not reloaded
 * while the screen stays open.
 */
@Composable
private fun InsightHistoryScreen(
    store: AppStore,
    onBack: () -> Unit,
    onOpen: (String, String) -> Unit
) {
    // data stays null until the fetch succeeds; together with a null error, that is what shows the
    // progress bar.
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // 0 = reviews, 1 = suggestions
    var filter by rememberSaveable { mutableIntStateOf(0) }
    // insightHistory runs again only when the signed-in user changes.
    LaunchedEffect(store.onlineUserId) {
        try {
            data = store.insightHistory()
        } catch (e: Exception) {
            error = insightError(e)
        }
    }
    BackHandler(onBack = onBack)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Paper)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        InsightHeader(title = "回顾与建议历史", onBack = onBack)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            FilterChip(selected = filter == 0, onClick = { filter = 0 }, label = { Text("回顾") })
            FilterChip(selected = filter == 1, onClick = { filter = 1 }, label = { Text("习惯建议") })
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (data == null && error == null) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The filter chooses between the reviews array and the suggestions array of the same
        // response.
        val items = jsonRows(data?.optJSONArray(if (filter == 0) "reviews" else "suggestions"))
        // The empty state waits for data, so it does not flash during loading.
        if (data != null && items.isEmpty()) LeafEmpty("还没有留下回顾", "")
        items.forEach { item ->
            if (filter == 0) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onOpen(item.getString("id"), item.getString("kind")) }
                        .padding(vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(7.dp)
                ) {
                    Text(item.optString("headline"), fontWeight = FontWeight.Bold)
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "${item.optString("end")} · ${if (item.optString("kind") == "weekly") "周回顾" else "日回顾"}",
                            color = Muted,
                            fontSize = 12.sp,
                            modifier = Modifier.weight(1f)
                        )
                        Icon(
                            Icons.Outlined.ChevronRight,
                            contentDescription = "查看回顾",
                            tint = Muted,
                            modifier = Modifier.size(20.dp)
                        )
                    }
                    HorizontalDivider(color = Ink.copy(alpha = 0.15f))
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(item.optString("habitTitle"), fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        // optString turns a JSON null into the text "null", so both blank and
                        // "null" mean the suggestion has no originating review and no arrow is
                        // drawn.
                        item.optString("reviewId")
                            .takeIf { it.isNotBlank() && it != "null" }
                            ?.let { reviewId ->
                                IconButton(onClick = {
                                    onOpen(
                                        reviewId,
                                        item.optString("reviewKind", "daily")
                                    )
                                }) {
                                    Icon(Icons.AutoMirrored.Outlined.ArrowForward, contentDescription = "查看触发回顾")
                                }
                            }
                    }
                    Text(item.optString("rationale"), fontSize = 13.sp, lineHeight = 22.sp)
                    // Any status not listed is shown with the expired label.
                    val status = when (item.optString("status")) {
                        "proposed" -> "待决定"
                        "active" -> "已生效"
                        "scheduled" -> "${item.optString("effectiveDate")} 生效"
                        "superseded" -> "后续编辑已替代"
                        "muted" -> "不再推荐"
                        "cancelled" -> "已取消"
                        "declined" -> "暂不调整"
                        else -> "已过期"
                    }
                    Text(
                        "${item.optString("createdDate")} · $status",
                        color = Muted,
                        fontSize = 12.sp
                    )
                    HorizontalDivider(color = Ink.copy(alpha = 0.15f))
                }
            }
        }
    }
}

@Composable
fun AiSettingsScreen(store: AppStore, onBack: () -> Unit) {
    // Set when a history row is opened; saveable so the nested review survives recreation.
    var detailInsightId by rememberSaveable { mutableStateOf<String?>(null) }
    var detailKind by rememberSaveable { mutableStateOf("daily") }
    var historyVisible by remember { mutableStateOf(false) }
    var showEnableConfirm by remember { mutableStateOf(false) }
    var showClear by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val localTimezone = ZoneId.systemDefault().id

    // Shows a nested InsightScreen for the chosen stored review; its Back clears the id and
    // returns here.
    detailInsightId?.let { id ->
        InsightScreen(store, onBack = { detailInsightId = null }, initialSelectedId = id, initialKind = detailKind)
        return
    }
    // Opening a row from history sets detailInsightId, which the check above then renders.
    if (historyVisible) {
        InsightHistoryScreen(
            store,
            onBack = { historyVisible = false },
            onOpen = { id, kind ->
                detailInsightId = id
                detailKind = kind
            }
        )
        return
    }

    // Registered only after both early returns, so nested screens handle Back themselves.
    BackHandler { onBack() }
    // saveAiSettings returns an object or null; its message becomes the error text, and a null
    // result clears the error.
    fun save(body: JSONObject) {
        scope.launch {
            saving = true
            error = store.saveAiSettings(body)?.message
            saving = false
        }
    }
    // Reloads settings for each user; refreshAiSettings returns the error text directly, or null.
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
            // Turning the switch on first opens the consent dialog below; turning it off saves
            // immediately.
            Switch(
                checked = store.aiSettings.enabled,
                onCheckedChange = { if (it) showEnableConfirm = true else save(JSONObject().put("enabled", false)) },
                enabled = !saving
            )
        }
        Text(
            if (store.aiSettings.enabled) "每天与每周，回顾自己的节奏。" else "个人 AI 回顾已关闭。",
            color = Muted,
            fontSize = 13.sp
        )
        // A missing model service is only noted; the record-based review stays available.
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
        // Offered only when the phone's zone id differs from the saved review zone, and saves the
        // phone's zone.
        if (localTimezone != store.aiSettings.timezone) {
            OutlinedButton(
                onClick = { save(JSONObject().put("timezone", localTimezone)) },
                enabled = !saving
            ) { Text("改用手机时区：$localTimezone") }
        }

        SettingsRow(Icons.Outlined.History, "回顾与建议历史", "") { historyVisible = true }
        // Shows how many suggestion preferences are muted; tapping opens the confirmation that
        // clears them.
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

    // Enabling is saved only from the confirm button; dismissing or cancelling leaves the switch
    // off.
    if (showEnableConfirm) {
        AlertDialog(
            onDismissRequest = { showEnableConfirm = false },
            confirmButton = {
                TextButton({ showEnableConfirm = false; save(JSONObject().put("enabled", true)) }) {
                    Text("仍然启用")
                }
            },
            dismissButton = { TextButton({ showEnableConfirm = false }) { Text("取消") } },
            title = { Text("启用个人 AI 回顾？") },
            text = {
                Text(
                    "将目标名称、计划及打卡统计发送给 DeepSeek，用于每日和每周回顾。不会发送随记正文、照片、账号凭据或位置。" +
                        "任何目标调整都要再由你确认。回顾时区使用 ${store.aiSettings.timezone}。"
                )
            }
        )
    }
    // Saves clearPreferences after confirmation; the save result shows through the same error line
    // as the other settings.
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
