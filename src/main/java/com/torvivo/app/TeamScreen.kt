/*
 * Renders the team tab as one lazy list followed by overlay dialogs, driven by screen-local state
 * and the AppStore. Server actions go through teamScreenPerform, which sets busy while they run,
 * clears the old error and message, and then shows either the action's returned string or an
 * ApiException's message. The team shown comes from a saved id and falls back to the first team,
 * and captain status follows from that team's ownerId. The dialog, editor, goal editor and inbox
 * states decide which overlay is composed after the list. Opening a member's garden replaces the
 * whole screen until the garden is closed.
 */
package com.torvivo.app

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The team tab: the user's teams, their members and shared goals, proposals and the inbox. */
@Composable
fun TeamScreen(store: AppStore) {
    // Scope for every launched store action; it is kept across recompositions.
    val scope = rememberCoroutineScope()
    // True while an action runs; most action buttons are disabled on it, so a second action cannot
    // start mid-flight.
    val busy = remember { mutableStateOf(false) }
    // Set from an ApiException's message and cleared when the next action starts.
    val error = remember { mutableStateOf<String?>(null) }
    // Set to the string the last successful action returned.
    val message = remember { mutableStateOf<String?>(null) }
    val inbox = remember { mutableStateOf(false) }
    // The confirmation on screen: "leave", "kick", "transfer" or "archiveGoal"; null when none.
    val dialog = remember { mutableStateOf<String?>(null) }
    // The team editor: "createTeam", "editTeam", or "" while closed.
    val editor = remember { mutableStateOf("") }
    // While true and a team is selected, TeamGoalEditor is shown.
    val goalEditor = remember { mutableStateOf(false) }
    // Null means a new goal in the editor. The archive dialog also reads this to learn which goal
    // to archive and name.
    val editingGoal = remember { mutableStateOf<TeamGoal?>(null) }
    // The member that the transfer and kick dialogs act on.
    val targetMember = remember { mutableStateOf<TeamMember?>(null) }
    // Saveable, so a partly typed team code survives configuration changes; the field caps it at
    // 12 characters.
    val code = rememberSaveable { mutableStateOf("") }
    // Saved across recreation. It may name a team that no longer exists, in which case the first
    // team is shown.
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }
    // Tab 0 shows goals, 1 shows members, and any other value shows pending proposals.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Whose garden the member card opened: the own id for the own garden, else a teammate's.
    val gardenOwner = remember { mutableStateOf<String?>(null) }
    // Being logged in is taken as having a non-null online user id.
    val connected = store.onlineUserId != null
    // Compared with ownerId, member ids and progress user ids to find the user's own role, card
    // and progress.
    val ownId = store.onlineUserId.orEmpty()
    // ISO date text (year-month-day) from the store's clock; it is compared with progress dates
    // and becomes part of the celebration marker.
    val today = LocalDate.now(store.clock).toString()
    // For example, if selectedId is "b" and no team has id "b", the first team is shown; with no
    // teams at all, selected is null and the team section is skipped.
    val selected = store.teams.firstOrNull { it.id == selectedId } ?: store.teams.firstOrNull()
    // Captain-only controls (edit team, goal adjust and archive, approve and reject, transfer and
    // kick) depend on this flag.
    val captain = selected != null && selected.ownerId == ownId
    // Shorthand for teamScreenPerform with this screen's shared state.
    val perform = { action: suspend () -> String -> teamScreenPerform(scope, busy, error, message, action) }
    val celebration = LocalCelebration.current
    val context = LocalContext.current

    // Keyed on the user id, so it reruns on login or account change. Only ApiException is caught,
    // and its message goes to error.
    LaunchedEffect(store.onlineUserId) {
        if (store.onlineUserId != null) try {
            refreshAllTeams(store)
        } catch (failure: ApiException) {
            error.value = failure.message
        }
    }
    // A team whose members all checked in today is celebrated once per team and day on this device.
    LaunchedEffect(store.teams) {
        // Celebration markers persist in this private preferences file, so they survive restarts.
        val seen = context.getSharedPreferences("torvivo_platform", Context.MODE_PRIVATE)
        // Teams with no members are excluded, so 0 >= 0 never counts as all done. For example,
        // with 4 members and checkedCount 4, the team qualifies.
        store.teams.filter { it.members.isNotEmpty() && it.checkedCount >= it.members.size }.forEach { team ->
            val marker = ReminderScheduler.teamNotificationMarker(store.serverUrl, ownId, "day:${team.id}:$today")
            // A team already marked is skipped.
            if (seen.getBoolean(marker, false)) return@forEach
            // The marker is written before the celebration is shown, and it is written even when
            // no celebration host is provided.
            seen.edit().putBoolean(marker, true).apply()
            celebration?.show("teamDay", "「${team.name}」今天全员完成啦", "${team.members.size} 位伙伴都走完了今天的小步")
        }
    }

    // While a garden owner is set, only the garden is composed. The return skips the list and
    // every dialog until the garden's close callback clears the owner.
    gardenOwner.value?.let { owner ->
        GardenScreen(store, owner) { gardenOwner.value = null }
        return
    }

    // Its items are added conditionally; the return@LazyColumn below only ends the item list and
    // leaves the overlays after it in place.
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(16.dp), contentPadding = PaddingValues(top = 18.dp, bottom = 30.dp)) {
        item {
            PageHeader("小队", "和伙伴互相看见，一起慢慢前进") {
                // Refreshes just the selected team, or every team when none is selected.
                if (connected) IconButton({ perform { selected?.let { refreshTeam(store, it) } ?: refreshAllTeams(store) } }, enabled = !busy.value) { RefreshIcon() }
                // Both slot classes are invoked with the BoxScope receiver that BadgedBox
                // supplies.
                BadgedBox({ TeamInboxBadge(store)(this) }) { TeamInboxButton(inbox, connected, scope, store, busy, error, message)(this) }
            }
        }
        // Offline, the list ends with a login prompt.
        if (!connected) {
            item { EmptyCard("登录后和伙伴组队", "小队需要账号：登录后可以创建小队，或用伙伴分享的小队码加入。") }
            // Only the list content stops here; the overlays below are still composed.
            return@LazyColumn
        }
        message.value?.let { item { Text(it, color = Sage, style = MaterialTheme.typography.bodySmall) } }
        error.value?.let { item { TeamError(it) } }
        // Team chips appear only when there is more than one team to choose from.
        if (store.teams.size > 1) item {
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip stores the team's id, which drives the fallback lookup of the selected
                // team above.
                store.teams.forEach { team -> FilterChip(team.id == selected?.id, { selectedId = team.id }, { Text(team.name) }) }
            }
        }
        if (selected != null) {
            item {
                Column(Modifier.fillMaxWidth().clip(shape).premiumCard(Mist, Porcelain, false).padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A blank cover string means no cover picture.
                    if (selected.cover.isNotBlank()) UploadedPhoto(selected.cover, Modifier.fillMaxWidth().height(120.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(selected.name, Modifier.weight(1f), fontSize = 22.sp, fontWeight = FontWeight.Black)
                        if (captain) TextButton({ editor.value = "editTeam" }, enabled = !busy.value) { Text("编辑小队") }
                    }
                    if (selected.description.isNotBlank()) Text(selected.description, color = Sage)
                    // checkedCount is the server's count of members done today, shown against the
                    // member total.
                    Text("小队码 ${selected.code} · ${selected.members.size} 位伙伴 · 今天 ${selected.checkedCount} 位已完成", style = MaterialTheme.typography.bodySmall)
                    // Leaving is open to every member, including the captain; TeamDialogText
                    // supplies the dialog body.
                    TextButton({ dialog.value = "leave" }, enabled = !busy.value) { Text("离开小队") }
                }
            }
            item {
                SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                    // The label position is the tab index, and itemShape(index, 3) rounds only the
                    // outer ends of the three buttons.
                    listOf("目标", "成员", "审核").forEachIndexed { index, label ->
                        SegmentedButton(tab == index, { tab = index }, SegmentedButtonDefaults.itemShape(index, 3)) { TeamTabLabel(label, selected) }
                    }
                }
            }
            // Any value other than 0 or 1 falls to the proposal tab.
            when (tab) {
                0 -> {
                    // Clearing editingGoal makes the editor create a new goal. For a non-captain,
                    // the same button offers a proposal.
                    item { WoodButton(if (captain) "新的小队目标" else "提议一个目标", { editingGoal.value = null; goalEditor.value = true }, Modifier.fillMaxWidth(), enabled = !busy.value) }
                    // Only active goals appear here; pending ones go to the review tab.
                    val active = selected.goals.filter { it.status == "active" }
                    if (active.isEmpty()) item { EmptyCard("还没有小队目标", if (captain) "定一个大家一起完成的小目标吧。" else "可以向队长提议一个大家一起完成的目标。") }
                    items(active, key = { it.id }) { goal ->
                        val mine = goal.progress.firstOrNull { it.userId == ownId }?.current ?: 0
                        // Members at or above their target; null counts as 0. For example, with
                        // target 3 and currents 3, null and 5, done is 2.
                        val done = goal.progress.count { (it.current ?: 0) >= it.target }
                        PaperCard(Modifier.fillMaxWidth()) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                HabitGlyph(goal.icon, goal.color, 42)
                                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                                    Text(goal.title, fontWeight = FontWeight.Bold)
                                    Text("${if (goal.cycle == "weekly") "每周" else "每天"} ${goal.target} ${goal.unit}${if (goal.paused) " · 暂停中" else ""}", color = Muted, fontSize = 12.sp)
                                }
                            }
                            if (goal.description.isNotBlank()) Text(goal.description, Modifier.padding(top = 8.dp), fontSize = 13.sp)
                            Text("我的进度 $mine/${goal.target} · $done/${selected.members.size} 位伙伴已完成", Modifier.padding(top = 8.dp), fontSize = 13.sp)
                            // The fraction of members done; the divisor floor of 1 avoids a
                            // division by zero. For example, 2 done of 4 members gives 0.5.
                            LinearProgressIndicator({ done / selected.members.size.coerceAtLeast(1).toFloat() }, Modifier.fillMaxWidth().padding(top = 6.dp))
                            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                OutlinedButton({
                                    perform {
                                        // Sends the absolute next count (mine + 1) rather than an
                                        // increment.
                                        val answer = updateTeamGoalProgress(store, selected, goal, mine + 1)
                                        // The server's answer tells whether this step completed the goal for every member.
                                        val team = store.teams.firstOrNull { it.id == selected.id }
                                        // The count is read again from the store's refreshed team,
                                        // because selected still holds the state from before the
                                        // update.
                                        val completed = team?.goals?.firstOrNull { it.id == goal.id }?.progress?.count { (it.current ?: 0) >= it.target }
                                        if (team != null && completed == team.members.size) celebration?.show("team", "小队又前进了一步", "「${goal.title}」全员完成啦")
                                        // The server's answer becomes the screen message.
                                        answer
                                    }
                                }, enabled = !busy.value && !goal.paused && mine < goal.target) { Text("记一次") }
                                if (captain) {
                                    TextButton({ editingGoal.value = goal; goalEditor.value = true }, enabled = !busy.value) { Text("调整") }
                                    // Setting editingGoal first lets the archive dialog title and
                                    // action find this goal.
                                    TextButton({ editingGoal.value = goal; dialog.value = "archiveGoal" }, enabled = !busy.value) { Text("归档") }
                                }
                            }
                        }
                    }
                }
                1 -> items(selected.members, key = { it.id }) { member ->
                    val reminded = store.remindedToday(selected.id, member.id)
                    PaperCard(Modifier.fillMaxWidth()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            HabitGlyph(member.avatar, 0, 42)
                            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                                Text(member.nickname + if (member.id == selected.ownerId) " · 队长" else "", fontWeight = FontWeight.Bold)
                                // Progress is hidden unless the member shares it, even if the
                                // server sent it.
                                val progress = member.progress?.takeIf { member.shareProgress }
                                Text(
                                    progress?.let { "${if (it.date == today) "今天" else it.date} 完成 ${it.completed}/${it.total}" } ?: "没有公开今天的进度",
                                    color = Muted, fontSize = 12.sp
                                )
                                progress?.tasks?.forEach { Text("${it.title} ${it.current}/${it.target} ${it.unit}", fontSize = 12.sp) }
                            }
                        }
                        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The garden button ignores busy; it only sets gardenOwner, which
                            // swaps in the garden screen.
                            OutlinedButton({ gardenOwner.value = member.id }) { MemberCardGardenLabel(member, ownId)(this) }
                            // No remind button appears on the user's own card.
                            if (member.id != ownId) OutlinedButton({ perform { store.remindTeamMember(selected.id, member.id) } }, enabled = !busy.value && !reminded) { MemberCardRemindLabel(reminded)(this) }
                        }
                        // Transfer and kick are shown only to the captain, and never on the
                        // captain's own card.
                        if (captain && member.id != ownId) Row {
                            TextButton({ targetMember.value = member; dialog.value = "transfer" }, enabled = !busy.value) { Text("移交队长") }
                            TextButton({ targetMember.value = member; dialog.value = "kick" }, enabled = !busy.value) { Text("请离小队") }
                        }
                    }
                }
                else -> {
                    // Pending goals are the proposals awaiting the captain's review.
                    val pending = selected.goals.filter { it.status == "pending" }
                    if (pending.isEmpty()) item { EmptyCard("没有待审核的提议", if (captain) "伙伴提议的目标会出现在这里。" else "你提议的目标会先交给队长审核。") }
                    items(pending, key = { it.id }) { goal ->
                        PaperCard(Modifier.fillMaxWidth()) {
                            Text(goal.title, fontWeight = FontWeight.Bold)
                            // If the proposer is no longer a member, a generic partner label is
                            // used instead.
                            val author = selected.members.firstOrNull { it.id == goal.createdBy }?.nickname ?: "伙伴"
                            Text("$author 提议 · ${if (goal.cycle == "weekly") "每周" else "每天"} ${goal.target} ${goal.unit}", color = Muted, fontSize = 12.sp)
                            if (goal.description.isNotBlank()) Text(goal.description, Modifier.padding(top = 6.dp), fontSize = 13.sp)
                            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                // The captain is checked first, so a captain's own proposal shows
                                // approve and reject instead of edit.
                                when {
                                    captain -> {
                                        OutlinedButton({ perform { approveTeamGoal(store, selected, goal) } }, enabled = !busy.value) { Text("通过") }
                                        TextButton({ perform { rejectTeamGoal(store, selected, goal) } }, enabled = !busy.value) { Text("婉拒") }
                                    }
                                    // A proposer may reopen their own pending goal in the editor.
                                    goal.createdBy == ownId -> TextButton({ editingGoal.value = goal; goalEditor.value = true }, enabled = !busy.value) { Text("修改提议") }
                                    else -> Text("等待队长审核", color = Muted, fontSize = 12.sp)
                                }
                            }
                        }
                    }
                }
            }
        }
        item {
            PaperCard(Modifier.fillMaxWidth()) {
                Text(if (store.teams.isEmpty()) "还没有小队" else "再加入一个小队", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text("输入伙伴分享的小队码，或者自己建一个小队。", color = Muted, fontSize = 12.sp)
                // Input is cut to 12 characters as it is typed.
                OutlinedTextField(code.value, { code.value = it.take(12) }, Modifier.fillMaxWidth().padding(top = 10.dp), label = { Text("小队码") }, singleLine = true)
                Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Join reads the current code state and is enabled only when the code is
                    // non-blank.
                    WoodButton("加入小队", { teamScreenPerform(scope, busy, error, message, JoinTeamAction(store, code)) }, Modifier.weight(1f), enabled = !busy.value && code.value.isNotBlank())
                    WoodButton("创建小队", { editor.value = "createTeam" }, Modifier.weight(1f), enabled = !busy.value, light = true)
                }
            }
        }
    }

    // An empty editor string means the editor is closed.
    if (editor.value.isNotEmpty()) {
        // The existing team is passed only for an edit; for a create it is null, so the fields
        // start empty.
        TeamEditor(store, selected.takeIf { editor.value == "editTeam" }, busy.value, error.value, { editor.value = "" }) { name, description, cover ->
            perform {
                saveTeam(selected, store, name, description, cover, editor).also {
                    // After a create, selection moves to the last team in the store's list. If the
                    // save throws, these lines are skipped and the editor stays open showing the
                    // error.
                    if (editor.value == "createTeam") selectedId = store.teams.lastOrNull()?.id
                    editor.value = ""
                }
            }
        }
    }
    // Goals belong to a team, so the goal editor needs a selected one.
    if (goalEditor.value && selected != null) {
        TeamGoalEditor(store, editingGoal.value, captain, busy.value, error.value, { goalEditor.value = false }) { draft ->
            perform { saveTeamGoal(store, selected, draft, editingGoal).also { goalEditor.value = false } }
        }
    }
    // The dialog mode is copied once, so the title and action below read the same value.
    val mode = dialog.value
    if (mode != null && selected != null) {
        // While busy, dismissal is ignored. The confirm button runs TeamActionTask for the mode
        // and clears the dialog only on success, so a refusal stays visible through
        // TeamDialogText's error.
        AlertDialog(
            onDismissRequest = { if (!busy.value) dialog.value = null },
            confirmButton = {
                TextButton({ perform { TeamActionTask(mode, store, selected, targetMember, editingGoal)().also { dialog.value = null } } }, enabled = !busy.value) { Text("确定") }
            },
            dismissButton = { TeamDialogDismissButton(dialog, busy)() },
            title = {
                Text(
                    when (mode) {
                        "archiveGoal" -> "归档「${editingGoal.value?.title}」？"
                        "transfer" -> "把队长移交给 ${targetMember.value?.nickname}？"
                        "kick" -> "请 ${targetMember.value?.nickname} 离开小队？"
                        else -> "离开「${selected.name}」？"
                    }
                )
            },
            text = { TeamDialogText(mode, captain, selected, error)() },
        )
    }
    // The inbox lists the store's notifications in order; unread ones are shown in bold.
    if (inbox.value) {
        AlertDialog(
            onDismissRequest = { inbox.value = false },
            confirmButton = { TextButton({ inbox.value = false }) { Text("关闭") } },
            title = { Text("消息") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    if (store.notifications.isEmpty()) Text("还没有消息", color = Muted)
                    store.notifications.forEach { item ->
                        Column {
                            Text(item.title, fontWeight = if (item.read) FontWeight.Normal else FontWeight.Bold)
                            Text(item.body, fontSize = 13.sp)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Only the first ten characters of createdAt are shown.
                                Text(item.createdAt.take(10), Modifier.weight(1f), color = Muted, fontSize = 12.sp)
                                // Only unread items offer marking as read, which goes through the
                                // shared busy, error and message state.
                                if (!item.read) TextButton({ teamScreenPerform(scope, busy, error, message, MarkNotificationReadAction(store, item)) }, enabled = !busy.value) { Text("标为已读") }
                            }
                        }
                    }
                }
            }
        )
    }
}

/** Creating or editing a team: its name, description and cover. */
@Composable
private fun TeamEditor(store: AppStore, initial: Team?, busy: Boolean, error: String?, onDismiss: () -> Unit, onSave: (String, String, String) -> Unit) {
    // rememberSaveable captures the initial values only on first composition, so later changes to
    // the team do not reset the fields.
    val name = rememberSaveable { mutableStateOf(initial?.name.orEmpty()) }
    val description = rememberSaveable { mutableStateOf(initial?.description.orEmpty()) }
    val cover = rememberSaveable { mutableStateOf(initial?.cover.orEmpty()) }
    // True between starting the picker and its result. It blocks dismissing the dialog and picking
    // again.
    val uploading = remember { mutableStateOf(false) }
    val uploadError = remember { mutableStateOf<String?>(null) }
    // Picked images are uploaded under the "cover" kind, and the uploaded value becomes the cover
    // string.
    val pickCover = rememberImagePicker(store, "cover") { result ->
        uploading.value = false
        // A cancelled pick is not reported as an error; any other failure shows its message, or a
        // retry prompt when there is none.
        result.onSuccess { cover.value = it }.onFailure { if (it.message != "已取消选择") uploadError.value = it.message ?: "上传失败，请重试" }
    }
    // The dialog cannot be dismissed while a save or an upload is running.
    AlertDialog(
        onDismissRequest = { if (!busy && !uploading.value) onDismiss() },
        confirmButton = { TeamEditorSaveButton(onSave, busy, name, description, cover, uploading)() },
        dismissButton = { TeamEditorDismissButton(onDismiss, busy, uploading)() },
        title = { Text(if (initial == null) "创建小队" else "编辑小队") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Names are capped at 20 characters and descriptions at 100 characters as they are
                // typed.
                OutlinedTextField(name.value, { name.value = it.take(20) }, label = { Text("小队名称") }, singleLine = true)
                OutlinedTextField(description.value, { description.value = it.take(100) }, label = { Text("小队介绍") }, maxLines = 3)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (cover.value.isNotBlank()) UploadedPhoto(cover.value, Modifier.size(48.dp))
                    // The old upload error is cleared and uploading is set before the picker
                    // opens, so its callback can reset uploading.
                    OutlinedButton({ uploading.value = true; uploadError.value = null; pickCover() }, enabled = !busy && !uploading.value) {
                        Text(if (uploading.value) "正在上传" else if (cover.value.isBlank()) "添加封面" else "更换封面")
                    }
                }
                (uploadError.value ?: error)?.let { TeamError(it) }
            }
        }
    )
}

/** Runs one store action: busy while it runs, its answer as the message, a refusal as the error. */
internal fun teamScreenPerform(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    message: MutableState<String?>,
    action: suspend () -> String
) {
    // State is set before the launch, so busy takes effect at once and the stale error or message
    // disappears right away.
    busy.value = true
    error.value = null
    message.value = null
    scope.launch {
        try {
            // The action's returned string becomes the message.
            message.value = action()
        } catch (failure: ApiException) {
            // Only ApiException is turned into an error message.
            error.value = failure.message
        } finally {
            // Busy is cleared in finally, whether the action succeeds or throws.
            busy.value = false
        }
    }
}

/** A whole number from 0 to max, or null. */
internal fun goalNumber(text: String, max: Int): Int? = text.trim().toIntOrNull()?.takeIf { it in 0..max }

/**
 * The shared error line, using the theme's error color in small body text.
 */
@Composable
internal fun TeamError(message: String) {
    Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
}

/**
 * Stored cycle values are "daily" and "weekly"; each pair maps the stored value to its label.
 */
@Composable
internal fun SingleChoiceSegmentedButtonRowScope.TeamGoalCycleSegments(cycle: MutableState<String>) {
    listOf("daily" to "每日", "weekly" to "每周").forEachIndexed { index, (value, label) ->
        SegmentedButton(cycle.value == value, { cycle.value = value }, SegmentedButtonDefaults.itemShape(index, 2)) { Text(label) }
    }
}

/**
 * The target label follows the chosen cycle; any value other than "weekly" reads as per day.
 */
@Composable
internal fun TeamGoalTargetLabel(cycle: MutableState<String>) {
    Text(if (cycle.value == "weekly") "每人每周" else "每人每天")
}

/**
 * The supporting line notes that each partner meets the target on their own.
 */
@Composable
internal fun TeamGoalTargetSupporting() {
    Text("每位伙伴各自完成")
}

/**
 * The label text for the unit field.
 */
@Composable
internal fun TeamGoalUnitLabel() {
    Text("单位")
}

/**
 * The period label is shown as given.
 */
@Composable
internal fun TeamGoalPeriodLabel(label: String) {
    Text(label)
}
