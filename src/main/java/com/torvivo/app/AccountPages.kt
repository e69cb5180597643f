/*
 * Composable pages for the account area: a back-aware header used by all three pages here, an
 * effort-balance history, a release-notes list that lays a server changelog over a bundled one, a
 * background cloud-sync driver, and a sync page for settling differences between local and cloud
 * data. Every page reads from and acts through a shared AppStore. The pages hold only view state
 * such as dialogs, messages and loading flags, while sync results, conflict flags and errors come
 * back as store properties that drive recomposition. CloudSyncEffect has no UI of its own; it
 * polls and uploads in the background, while SyncScreen lets the user start checks, export data
 * and pick a side when the store reports a conflict.
 */
package com.torvivo.app

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Registers a BackHandler with the same callback as the arrow button, so the system back gesture
 * and the on-screen arrow both run onBack while this header is composed. The title takes the
 * remaining width through weight(1f), which pushes the optional trailing slot to the right edge;
 * UpdatesScreen uses that slot for its refresh button or spinner.
 */
@Composable
fun DetailHeader(title: String, onBack: () -> Unit, trailing: @Composable (() -> Unit)? = null) {
    BackHandler(onBack = onBack)
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, stringResource(R.string.action_back)) }
        Text(title, Modifier.weight(1f), fontSize = 22.sp, fontWeight = FontWeight.Bold)
        trailing?.invoke()
    }
}

@Composable
fun EffortScreen(store: AppStore, onBack: () -> Unit, openRewards: () -> Unit) {
    // Sorted newest first so that groupBy below, which keeps the order in which each date first
    // appears, lists date sections from the most recent day down and keeps each day's entries
    // newest first.
    val events = store.effortEvents.sortedByDescending { it.timestamp }
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        contentPadding = PaddingValues(bottom = 24.dp)
    ) {
        item { DetailHeader("努力值历史", onBack) }
        item {
            Column(Modifier.fillMaxWidth().clip(shape).background(DeepTeal).padding(26.dp)) {
                Text("当前余额", color = Ivory, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold)
                // Total earned counts only positive deltas, so undo or penalty entries never lower
                // it: deltas of +3, -1 and +2 show 5. The redeemed figure sums redemption costs
                // separately, and the balance line comes straight from the store rather than from
                // these two sums.
                Text("${store.effortBalance} 分", color = Ivory, fontSize = 44.sp, fontWeight = FontWeight.Black, lineHeight = 48.sp)
                Text("累计获得 ${store.effortEvents.filter { it.delta > 0 }.sumOf { it.delta }} · 已兑换 ${store.redemptions.sumOf { it.cost }}", color = Ivory.copy(alpha = 0.85f))
            }
        }
        item {
            Button(onClick = openRewards, Modifier.fillMaxWidth(), shape = shape) {
                Icon(Icons.Default.CardGiftcard, null)
                Spacer(Modifier.width(8.dp))
                Text("去奖励小铺")
            }
        }
        item { Text("努力值流水", fontWeight = FontWeight.Bold, fontSize = 18.sp) }
        // With no events this empty-state card is the only thing under the section title, because
        // the grouping loop below then adds no items.
        if (events.isEmpty()) item { EmptyCard("暂无努力值记录", "完成任务或兑换奖励后，流水会在这里出现。") }
        // Header keys carry a "date:" prefix and entry keys are the event ids. LazyColumn requires
        // every key to be unique across the whole list, so an event id repeated between two days
        // would break the list.
        events.groupBy { it.date }.forEach { (date, group) ->
            item(key = "date:$date") { Text(date, color = Sage, fontWeight = FontWeight.Bold) }
            items(group.size, key = { group[it].id }) { index -> EffortItemContent(group).invoke(this, index) }
        }
    }
}

/**
 * Parses an ISO-8601 instant and shows its hour and minute in the device's time zone, so a value
 * ending in 01:05:00Z shows as 09:05 on a device at UTC+8. Text that does not parse falls back to
 * its last eight characters, or to the whole text if it is shorter.
 */
internal fun displayTime(value: String): String = runCatching { Instant.parse(value).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm")) }.getOrDefault(value.takeLast(8))
/**
 * Maps a stored event kind to its display label; any kind not listed here, including a misspelled
 * one, gets the generic adjustment label instead of failing.
 */
internal fun effortEventLabel(kind: String): String = when (kind) {
    "increment" -> "打卡获得"
    "undo" -> "撤销打卡"
    "penalty" -> "未完成扣除"
    "redeem" -> "兑换奖励"
    "edit" -> "调整约定"
    "delete" -> "删除撤回"
    else -> "努力值调整"
}

/**
 * Bundled changelog, newest first, shown before any server reply and kept below the server entries
 * afterwards. Its version strings double as LazyColumn keys in UpdatesScreen, so each one must be
 * unique.
 */
private val BuiltInReleases = listOf(
    ReleaseNote("1.0.0", "2026-09-18", listOf("正式版首发：每日激励改为有行动方向的温和文案。", "小队目标与个人目标使用同一套编辑设置；显示每位成员完成状态，所有成员完成后才解锁团队奖励。", "花园改为手动收集生长值，再为指定植物浇水施肥；当天未收集的生长值会清零。", "新增第 4、5、6 块花田，分别需要 600、1500、3000 生长值；修复同步时间无变化却持续跳动的问题。")),
    ReleaseNote("0.8.0", "2026-09-18", listOf("七套画面改为主题，统一 Banner 比例；首页和我的独立呈现主题与花园入口。", "独立花园承接种植、成长、收获收藏与小队互助；互助成长不改变努力值余额。", "新增记住密码勾选，本机加密保存；修正升级后的会话恢复与目标、随记继承。", "桌面小组件改为紧凑绘本卡片，按目标进度显示植物阶段；应用图标换为新插画并裁掉白色外圈。")),
    ReleaseNote("0.7.0", "2026-09-18", listOf("新增每周累计目标，周一至周日累计，努力值按周结算，日计划继续保留。", "种子架扩充至100个计划，首页只显示三行，完整种子架支持搜索和周期筛选。", "底栏点击回栏目首页，修复编辑目标进入回顾时页面重叠与目标统计范围。", "桌面小组件、通知完成与稍后10分钟、长按图标快捷操作及专注计时。", "七套场景增强动画，海浪、船只、飞鸟和夜间灯塔扫光；授权定位后可展示附近天气。")),
    ReleaseNote("0.6.0", "2026-09-17", listOf("新增每日与每周个人回顾，完整完成率与阶段进度分别展示，可查看记录依据。", "记录足够时提出数量或每周频次建议；先预览、再确认，次日生效，支持取消待生效调整。", "新增个人 AI 开关、回顾与建议历史、恢复建议偏好；模型不可用时保留基于记录的回顾。", "已确认计划随账号同步，旧设备不能覆盖；缺少覆盖记录的日期不当作失败。")),
    ReleaseNote("0.5.0", "2026-09-17", listOf("一天可留下多条随记，云端确认后永久收好，不再覆盖；旧日记自动保留。", "最近三天预览、完整时间线和独立详情；照片双指、双击缩放。", "庆祝居中展示，规则集中到问号；我的日记直达时间线。", "七套风景随当地时间切换白天、黄昏、夜晚；统一花圃展示已收藏和正在种植的花。")),
    ReleaseNote("0.4.0", "2026-09-17", listOf("COS 上传修复与具体错误诊断；个人数据完整云同步及冲突处理。", "单次、单目标、当日全部与小队完成动效；小队完成提醒。", "扩充目标图标与配色，10 种植物、7 套动态风景，植物增加照料天数门槛。", "努力值近 7 天明细；当天修改立即重算，删除目标撤回今日所得并保留历史。", "植物图片分享卡与官网下载二维码；更新记录改为独立页面。")),
    ReleaseNote("0.3.0", "2026-09-17", listOf("三套独立小院场景，向日葵、薄荷、绣球五阶段成长。", "成熟入园收藏，再种下一株；花圃随种植记录变化。")),
    ReleaseNote("0.2.0", "2026-09-17", listOf("分次计数、累计目标、努力值奖惩、奖励小铺与周月年统计。", "小队多个目标、成员提议审核、队长转让和成员管理。", "统一账号、头像隐私、COS 图文手账、每日鼓励与更新下载。")),
    ReleaseNote("0.1.0", "2026-09-17", listOf("小步出发：个人打卡、任务编辑、随机灵感、轻总结与组队。"))
)

@Composable
fun UpdatesScreen(store: AppStore, onBack: () -> Unit) {
    val context = LocalContext.current
    // Package info is looked up once per context instead of on every recomposition.
    val info = remember(context) { context.packageManager.getPackageInfo(context.packageName, 0) }
    // longVersionCode exists only from API 28; older devices fall back to the deprecated int
    // versionCode, widened so both branches give a Long.
    val currentVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    // Starts with the bundled notes so the page has content before any network reply, or without
    // one.
    var releases by remember { mutableStateOf(BuiltInReleases) }
    // Bumping this counter is how a refresh happens: it is a key of the LaunchedEffect below, so
    // each increment cancels any fetch in progress and starts a new one.
    var refreshKey by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // Also restarts when the store's server URL changes. The response is cast to JSONObject, so a
    // reply of another shape throws and ends in the catch block just as a network failure does.
    LaunchedEffect(refreshKey, store.serverUrl) {
        loading = true
        try {
            val response = (ApiClient(store.serverUrl).request("GET", "/app/version") as JSONObject)
            // Non-object array entries are dropped by mapNotNull, and an entry without a changes
            // array gets an empty list. A missing changelog gives an empty result, which leaves
            // releases as they were. The distinctBy merge also collapses repeated versions within
            // the server list itself, keeping the first.
            val remote = response.optJSONArray("changelog")?.let { array ->
                (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let { obj -> ReleaseNote(obj.optString("version"), obj.optString("date"), (obj.optJSONArray("changes")?.let { c -> (0 until c.length()).map(c::optString) }) ?: emptyList()) } }
            }.orEmpty()
            // Remote entries win over built-in ones with the same version
            if (remote.isNotEmpty()) releases = (remote + BuiltInReleases).distinctBy { it.version }
            // Cleared after any successful reply, even one with no changelog, so an earlier
            // failure notice disappears after a good refresh.
            message = null
        } catch (error: Exception) {
            // Cancellation from a new refresh or from leaving the page is rethrown so the
            // coroutine ends instead of showing the failure notice; real failures keep whatever
            // list is already shown.
            if (error is CancellationException) throw error
            message = "暂时无法读取最新记录，已显示本机版本记录。"
        } finally {
            // Runs after success, failure and cancellation alike, so each run ends with the
            // loading flag cleared.
            loading = false
        }
    }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(16.dp), contentPadding = PaddingValues(bottom = 30.dp)) {
        // While loading, the trailing slot shows a spinner in place of the refresh button, so this
        // button cannot start another fetch until the current one finishes.
        item { DetailHeader("更新记录", onBack) { if (loading) CircularProgressIndicator(Modifier.size(24.dp)) else IconButton(onClick = { refreshKey++ }) { Icon(Icons.Default.Refresh, "刷新") } } }
        item {
            Column(Modifier.fillMaxWidth().clip(shape).background(DeepTeal).padding(24.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("当前版本 ${info.versionName}", color = Ivory, fontSize = 28.sp, fontWeight = FontWeight.Black)
                Text("版本号 ${currentVersion}", color = Ivory.copy(alpha = 0.84f))
                Text("打开更新页会检查新版安装包；小补丁和长期服务耗量会自动后台应用，并保留下次启动生效兜底。", color = Ivory)
            }
        }
        if (loading) item { Row(Modifier.padding(16.dp)) { CircularProgressIndicator(Modifier.size(22.dp), color = DeepTeal); Spacer(Modifier.width(10.dp)); Text("正在同步更新记录") } }
        message?.let { item { Text(it, color = Sage, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 6.dp)) } }
        // Keyed by version, which the merge above keeps unique; each card prints the note's
        // changes as bullet lines.
        items(releases, key = { it.version }) { note -> AnimatedVisibility(true, enter = fadeIn() + slideInVertically()) { Column(Modifier.fillMaxWidth().clip(shape).premiumCard(Mist, Porcelain, false).padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { Row(verticalAlignment = Alignment.CenterVertically) { Text("版本 ${note.version}", Modifier.weight(1f), fontSize = 22.sp, fontWeight = FontWeight.Black) }; Text(note.date, color = Sage, style = MaterialTheme.typography.bodySmall); note.changes.forEach { Text("• $it", lineHeight = 22.sp) } } } }
    }
}

@Composable
fun CloudSyncEffect(store: AppStore) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Mirrors whether the lifecycle is at least RESUMED; the observer below recomputes it from
    // currentState on every event rather than reading the event itself.
    var resumed by remember { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, _ -> resumed = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) }
        lifecycle.addObserver(observer)
        // The observer is removed when the lifecycle changes or this composable leaves
        // composition, so no stale observer keeps writing to the state.
        onDispose { lifecycle.removeObserver(observer) }
    }
    // While in the foreground and signed in, poll the cloud every 20 seconds
    LaunchedEffect(store.onlineUserId, store.serverUrl, resumed) {
        // A cloud account with no online user id first tries to restore its saved session; if that
        // sets onlineUserId, this effect restarts with the new key and enters the polling loop.
        if (resumed && store.isCloudAccount && store.onlineUserId == null) store.reconnectSavedSession()
        // The loop has no exit of its own; it is cancelled when the app leaves the foreground or
        // the user id or server URL changes, and when this composable leaves composition. A
        // conflict takes priority, so journals are refreshed instead of pending local changes
        // being uploaded over an unresolved conflict.
        if (resumed && store.onlineUserId != null) while (true) {
            if (store.syncConflict) store.refreshJournals() else if (store.syncPending) store.syncCloud()
            delay(20_000)
        }
    }
    // Debounced upload after local data changes
    LaunchedEffect(store.dailyCounts, store.habits, store.gardenPlants, store.rewards, store.redemptions, store.notes, store.noteImages, store.theme, store.reduceMotion) {
        // Any change to a key cancels the previous wait, so rapid edits collapse into one upload
        // about 1.1 seconds after the last change. The upload is skipped in the background, when
        // signed out, with nothing pending, or during a conflict.
        delay(1_100)
        if (resumed && store.onlineUserId != null && store.syncPending && !store.syncConflict) store.syncCloud()
    }
}

@Composable
fun SyncScreen(store: AppStore, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // null means no dialog; false asks to keep local data and overwrite the cloud, true asks to
    // adopt the cloud copy.
    var preview by remember { mutableStateOf<Boolean?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // Holds the JSON captured when the export button is pressed; the picker result arrives later,
    // so the callback writes this stored snapshot rather than reading the store again.
    var exportSnapshot by remember { mutableStateOf("") }
    var showLoginInSync by remember { mutableStateOf(false) }
    // A null uri means the user closed the file picker, and nothing is written. Write errors show
    // a retry message, while cancellation is rethrown instead of reported.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        uri?.let { scope.launch { runCatching { context.contentResolver.openOutputStream(it)?.bufferedWriter().use { w -> w?.write(exportSnapshot) } }.onSuccess { message = "本机记录已导出。" }.onFailure { error -> if (error is CancellationException) throw error; message = "导出失败，请重新选择。" } } }
    }
    // Both sides of a conflict, written to the file that the picker returns; the outcome is the message.
    val backup = remember { mutableStateOf("") }
    val backupResult = remember { mutableStateOf("") }
    val backupLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        uri?.let { scope.launch { exportBackup(context, it, backup, backupResult); message = backupResult.value } }
    }
    // This returns only after the launchers are registered, so the remembered calls above stay in
    // the same order on every composition.
    if (showLoginInSync) {
        // AuthScreen takes over the whole page until its callback clears the flag; the sync page
        // then recomposes with whatever sign-in state the store now holds.
        AuthScreen(store) { showLoginInSync = false }
        return
    }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(17.dp), contentPadding = PaddingValues(bottom = 30.dp)) {
        item { DetailHeader("数据同步", onBack) }
        item { HomePottedPlant(store, Modifier.height(218.dp)) }
        // Offered only when no user is online; it opens the inline login on this page instead of
        // navigating away.
        if (store.onlineUserId == null) item {
            Row(Modifier.fillMaxWidth().clip(shape).premiumCard(Mist, Porcelain, false).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Person, null, tint = DeepTeal, modifier = Modifier.size(28.dp))
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text("登录后同步各设备目标、记录、奖励、随记、成长和设置", fontWeight = FontWeight.Bold)
                    Text("本机记录会先保留；确认后再导入云端，不会隐式合并。", color = Sage, style = MaterialTheme.typography.bodySmall)
                }
                Button(onClick = { showLoginInSync = true }) { Text("登录同步") }
            }
        }
        item {
            Column(Modifier.fillMaxWidth().clip(shape).premiumCard(Mist, Porcelain, false).padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Icon and headline follow one precedence: unsent drafts first, then a journal
                    // conflict, then a cloud account, else local-only storage. The icon shows the
                    // same cloud symbol for a journal conflict and for a synced account.
                    Icon(if (store.journalDrafts.isNotEmpty()) Icons.Default.Sync else if (store.journalConflict || store.isCloudAccount) Icons.Default.CloudDone else Icons.Default.Storage, null, tint = DeepTeal, modifier = Modifier.size(34.dp))
                    Column(Modifier.weight(1f).padding(start = 14.dp)) {
                        Text(if (store.journalDrafts.isNotEmpty()) "已保留本次改动" else if (store.journalConflict) "两处记录不同" else if (store.isCloudAccount) "数据已同步" else "数据保存在本机", fontSize = 21.sp, fontWeight = FontWeight.Black)
                        Text(
                            when {
                                store.journalDrafts.isNotEmpty() -> "已自动保存 ${store.journalDrafts.size} 处；详情页可单独复制。恢复后会重新上传。"
                                store.journalConflict -> "待处理 ${store.journalDrafts.size} 处；仍在本机保存，详情页可单独复制。"
                                store.isCloudAccount -> "各设备的目标、随记、奖励、成长和设置已做同步。"
                                else -> "未连接云端；大改动前会先导出本机记录。"
                            },
                            color = Sage, style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
        // The last-sync line appears only once a sync time has been recorded.
        if (store.lastSyncedAt.isNotBlank()) item { LastSyncText(store)(this) }
        if (store.syncBusy) item { Row(verticalAlignment = Alignment.CenterVertically) { CircularProgressIndicator(Modifier.size(20.dp), color = DeepTeal); Spacer(Modifier.width(8.dp)); Text("整理各设备记录中") } }
        store.syncError?.let { item { Text(it, color = Warning, style = MaterialTheme.typography.bodySmall) } }
        store.journalError?.let { item { Text(it, color = Warning, style = MaterialTheme.typography.bodySmall) } }
        // Disabled while a sync is running, so the retry cannot be pressed again until the store
        // clears syncBusy.
        if (store.journalDrafts.isNotEmpty()) item { Button(onClick = { store.retryJournalSync() }, Modifier.fillMaxWidth(), enabled = !store.syncBusy, shape = shape) { Text(if (store.isCloudAccount) "重新同步自动保存的记录" else "登录后同步自动保存的记录", maxLines = 1) } }
        message?.let { item { Text(it, color = Sage, style = MaterialTheme.typography.bodySmall) } }
        // During a conflict the page offers the two exports first, then the two choices; the
        // choice buttons only open the confirmation dialog below and change no data themselves.
        if (store.syncConflict) {
            item { Text("你选择继续后，这些记录会从本机补回并重新上传。", color = Sage, style = MaterialTheme.typography.bodySmall) }
            item {
                // The snapshot is taken before the picker opens, so the file holds the local state
                // as it was at the moment of the press.
                Button(onClick = {
                    exportSnapshot = store.exportStateJson()
                    exportLauncher.launch("小步计划-本机记录.json")
                }, Modifier.fillMaxWidth(), shape = shape) { Text("先导出本机记录") }
            }
            item { ExportBackupItem(store, backupLauncher, backup).invoke(this) }
            item { Button(onClick = { preview = false }, Modifier.fillMaxWidth(), enabled = !store.syncBusy, shape = shape) { Text("继续使用本机记录") } }
            item { OutlinedButton(onClick = { preview = true }, Modifier.fillMaxWidth(), enabled = !store.syncBusy, shape = shape) { Text("改用已同步记录") } }
        } else {
            item {
                // checkCloudConflict reports whether anything changed. Only an unchanged result
                // sets a confirmation message; when something changed, no message is set and the
                // page shows the new store state. A failure without its own message gets the
                // generic notice.
                Button(onClick = { scope.launch { store.checkCloudConflict(true).onSuccess { changed -> if (!changed) message = if (store.isCloudAccount) "数据已同步。" else "已保存在本机。" }.onFailure { message = it.message ?: "同步时遇到一点问题，请稍后再试。" } } }, Modifier.fillMaxWidth(), shape = shape) { Text(if (store.isCloudAccount) "检查同步" else "保存到云端") }
            }
        }
    }
    // The dialog exists only while preview is set, and dismissing or "think again" clears it. For
    // the local choice, the conflict snapshot's planChanges array decides whether the note about
    // kept cloud-confirmed plans is appended; the cloud choice never shows that note. Confirm is
    // disabled while syncBusy.
    preview?.let { fromCloud ->
        AlertDialog(
            onDismissRequest = { preview = null },
            confirmButton = { TextButton(onClick = {
                scope.launch {
                    // Each choice passes its two flags to applyConflict in opposite order. Only
                    // success closes the dialog and sets the result message; on failure the dialog
                    // stays open with the retry notice.
                    runCatching {
                        if (!fromCloud) store.applyConflict(false, true)
                        else store.applyConflict(true, false)
                    }.onSuccess { preview = null; message = if (fromCloud) "已使用云端记录。" else "已使用本机记录并同步云端。" }
                        .onFailure { message = "没有改动记录，请重新确认。" }
                }
            }, enabled = !store.syncBusy) { Text("确认使用") } },
            dismissButton = { TextButton(onClick = { preview = null }) { Text("再想想") } },
            title = { Text(if (fromCloud) "采用云端记录？" else "用本机记录覆盖云端？") },
            text = { val planChanges = if (!fromCloud) store.conflictSnapshot(true)?.optJSONArray("planChanges") else null
                Text("另一个版本不会自动合并。请确认已导出需要保留的记录，之后继续使用所选版本。${if (planChanges != null && planChanges.length() > 0) "\n\n云端确认的计划记录会保留；本机手动改过的目标将以本机规则为准，并替代对应的已确认计划。" else ""}") }
        )
    }
}
