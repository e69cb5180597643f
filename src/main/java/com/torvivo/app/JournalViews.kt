/*
 * Builds the journal screens: a composer for today's entries, a photo grid, preview cards, and a
 * timeline that opens into a detail view. The composer keeps its text and photo URLs in Compose
 * state keyed by a draft id, and writes them to the store as a draft on every edit. Saving and
 * photo picking run through onSaveJournal and onJournalResult, which update the same state holders
 * the composer reads. The timeline reads store.journalEntries and refreshes through the store in a
 * coroutine. It groups entries by date and keeps a JSON snapshot of the opened entry, so the
 * detail view can still find that entry after a refresh.
 */
package com.torvivo.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.BookmarkAdd
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * User-facing help text for the composer, passed to HelpButton together with its title.
 */
internal const val JOURNAL_HELP = "每天可以写多条随记，每条单独保存。\n\n保存后的文字和照片不支持编辑或删除，只能继续写一条新的。只能为今天新增，不可补写往日。\n\n照片保存在私有 COS；随记仅自己可见。点照片可全屏查看、双指缩放，双击放大或还原。\n\n保存需联网确认。未保存的内容会留作本机草稿；提交结果未确认时可重试，同一条不会重复保存。草稿跨天后保存会归入保存当天。\n\n手账预览只展示今天及前两天的随记；完整时间线可查看更早记录。旧版记录会保留并迁移。"

/**
 * Formats an entry's creation time as hours and minutes in the Asia/Shanghai zone, which has a
 * fixed UTC+8 offset, so a createdAt instant at 01:05 UTC shows as 09:05. Legacy entries get a
 * fixed label instead, and a createdAt that Instant.parse rejects yields an empty string rather
 * than an exception.
 */
internal fun journalTime(entry: JournalEntry): String {
    if (entry.legacy) return "旧日留存"
    return runCatching {
        Instant.parse(entry.createdAt).atZone(ZoneId.of("Asia/Shanghai"))
            .format(DateTimeFormatter.ofPattern("HH:mm"))
    }.getOrDefault("")
}

/**
 * Composer for today's entry. draftId picks which stored draft is being edited, and text and
 * images reload from that draft whenever draftId changes, because their saved state is keyed on
 * it. busy, uploading and the messages use plain remember, so they are not restored after the
 * activity is recreated.
 */
@Composable
internal fun JournalComposer(store: AppStore, today: LocalDate) {
    val scope = rememberCoroutineScope()
    val userId = store.onlineUserId
    // Keyed on the online user id, so a different user starts again from the last stored draft or
    // from a fresh random id.
    val draftId = rememberSaveable(userId) { mutableStateOf(store.journalDrafts.lastOrNull()?.id ?: UUID.randomUUID().toString()) }
    val text = rememberSaveable(draftId.value) { mutableStateOf(store.journalDrafts.find { it.id == draftId.value }?.text.orEmpty()) }
    // Copied into a new ArrayList, so edits replace the whole list and never change the list held
    // by the store's draft.
    val images = rememberSaveable(draftId.value) { mutableStateOf(ArrayList(store.journalDrafts.find { it.id == draftId.value }?.images.orEmpty())) }
    val busy = remember { mutableStateOf(false) }
    val uploading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    val viewer = remember { mutableStateOf<Int?>(null) }
    val draftMenuOpen = remember { mutableStateOf(false) }
    val draft = store.journalDrafts.find { it.id == draftId.value }
    // A submitted draft has been sent but not yet confirmed. Its text turns read-only and its
    // photos can't change, but the save button stays enabled as a retry.
    val submitted = draft?.submitted == true
    val editable = !busy.value && !uploading.value && !submitted
    // Called after every edit, so the store always holds the latest text and photos for draftId.
    // It also clears any stale notice or error.
    fun save() = store.saveJournalDraft(draftId.value, text.value, images.value.toList()).also { notice.value = null; error.value = null }
    // A new random id matches no stored draft, so text and images restart empty. The previous
    // draft stays in the store and in the draft menu.
    fun reset() { draftId.value = UUID.randomUUID().toString(); notice.value = null; error.value = null }
    // Once the current draft shows up as a saved entry and is no longer a draft, move on to a fresh one.
    LaunchedEffect(store.journalEntries, draftId.value) {
        // The id stays put while no entry with it exists yet or while the draft is still stored,
        // so the switch waits until the store has both added the entry and dropped the draft.
        if (store.journalEntries.none { it.id == draftId.value } || store.journalDrafts.any { it.id == draftId.value }) return@LaunchedEffect
        draftId.value = UUID.randomUUID().toString(); notice.value = "这一刻，已经收好了"
    }
    // The result handler receives the same state holders as the composer, so an upload result can
    // update this draft's photos and messages.
    val pick = rememberImagePicker(store, "note", JournalResultHandler(uploading, images, store, draftId, text, notice, error))
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("写给这一天", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(today.toString(), color = Muted, fontSize = 12.sp)
            }
            // The menu appears only when at least one draft is stored. Picking one switches
            // draftId, which reloads its text and photos, and picking is blocked while saving or
            // uploading.
            if (store.journalDrafts.isNotEmpty()) Box {
                IconButton({ draftMenuOpen.value = true }) {
                    Image(painterResource(R.drawable.draft), stringResource(R.string.cloud_editor_draft), Modifier.size(55.dp).scale(1.55f))
                }
                DropdownMenu(draftMenuOpen.value, { draftMenuOpen.value = false }) {
                    store.journalDrafts.forEach { item ->
                        DropdownMenuItem(text = { JournalDraftMenuLabel(item)() }, onClick = { draftId.value = item.id; draftMenuOpen.value = false; error.value = null }, enabled = !busy.value && !uploading.value)
                    }
                }
            }
            HelpButton("随记", JOURNAL_HELP)
        }
        OutlinedTextField(
            value = text.value,
            onValueChange = { text.value = it.take(5000); save() },
            modifier = Modifier.fillMaxWidth(),
            minLines = 4,
            maxLines = 9,
            enabled = !busy.value && !uploading.value,
            readOnly = submitted,
            placeholder = { Text("写下这一刻") },
            shape = RoundedCornerShape(14.dp),
            supportingText = { Text("${text.value.length} / 5000") },
        )
        // Removal is offered only while editable. The list is rebuilt without the chosen index and
        // saved at once, so the draft never keeps a removed photo.
        if (images.value.isNotEmpty()) JournalPhotos(images.value, onPhoto = { viewer.value = it }, onRemove = if (editable) { index -> images.value = ArrayList(images.value.filterIndexed { photoIndex, _ -> photoIndex != index }); save() } else null)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The nine-photo limit is enforced by disabling this button. uploading goes true
            // before the picker opens, which locks both buttons until the result arrives.
            OutlinedButton({ uploading.value = true; error.value = null; pick() }, enabled = editable && images.value.size < 9) {
                Icon(Icons.Outlined.AddPhotoAlternate, "添加随记照片", Modifier.size(20.dp))
                Spacer(Modifier.width(6.dp))
                Text("${images.value.size}/9")
            }
            // Saving needs non-blank text or at least one photo, so whitespace-only text with no
            // photo cannot be saved.
            WoodButton(if (busy.value) "正在收好" else if (submitted) "重试保存" else "收好这一刻", SaveJournalAction(scope, busy, error, notice, draftId, text, images, store),
                Modifier.weight(1f), !busy.value && !uploading.value && (text.value.isNotBlank() || images.value.isNotEmpty()), Icons.Outlined.BookmarkAdd)
        }
        if (submitted) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text("这条随记等待云端确认", color = Muted, fontSize = 12.sp, modifier = Modifier.weight(1f))
                // Starts a fresh draft without waiting for confirmation; the waiting draft stays
                // in the store.
                TextButton({ reset() }, enabled = !busy.value && !uploading.value) {
                    Icon(Icons.Outlined.BookmarkAdd, "开始新的随记保存")
                }
            }
        }
        if (busy.value || uploading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        notice.value?.let { Text(it, color = LocalGarden.current.green, fontSize = 12.sp) }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
    }
    // Drawn after the column so it sits over the composer. It starts at the tapped index, and
    // closing it clears that index.
    viewer.value?.let { index -> PhotoViewer(images.value, index) { viewer.value = null } }
}

/** "收好这一刻" in the composer (SaveJournalAction). */
internal fun onSaveJournal(scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, notice: MutableState<String?>, draftId: MutableState<String>, text: MutableState<String>, images: MutableState<ArrayList<String>>, store: AppStore) {
    // busy goes true before the coroutine starts, so the save button disables without waiting for
    // the save to begin.
    busy.value = true; error.value = null; notice.value = null
    // The values are copied now, so typing after the tap does not change what this save sends.
    val id = draftId.value; val body = text.value; val photos = images.value.toList()
    scope.launch { saveJournalEntry(store, id, body, photos, draftId, notice, error, busy) }
}

/** The composer's photo picker result (JournalResultHandler). */
internal fun onJournalResult(uploading: MutableState<Boolean>, images: MutableState<ArrayList<String>>, store: AppStore, draftId: MutableState<String>, text: MutableState<String>, notice: MutableState<String?>, error: MutableState<String?>, result: Result<String?>) {
    // Cleared first, on success and failure alike, so the buttons unlock even when the upload
    // fails.
    uploading.value = false
    // Duplicate URLs are dropped and the list is capped at 9, matching the limit on the add
    // button. Kept as a draft at once, as every edit in the composer is.
    result.onSuccess { url ->
        images.value = ArrayList((images.value + listOfNotNull(url)).distinct().take(9))
        store.saveJournalDraft(draftId.value, text.value, images.value.toList()); notice.value = null; error.value = null
    }
    // Falls back to a fixed message when the exception carries none.
    result.onFailure { error.value = it.message ?: "照片上传失败" }
}

/**
 * Lays photos out in rows: one column at a wide 1.55 ratio for a single photo, two columns for two
 * photos, and three for more. With four photos the indices chunk into [0, 1, 2] and [3]. The short
 * row still draws three equal boxes, two of them empty, so every cell keeps the same width.
 */
@Composable
internal fun JournalPhotos(images: List<String>, onPhoto: (Int) -> Unit, onRemove: ((Int) -> Unit)? = null) {
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        val columns = when (images.size) { 1 -> 1; 2 -> 2; else -> 3 }
        images.indices.chunked(columns).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                repeat(columns) { column ->
                    val index = row.getOrNull(column)
                    Box(Modifier.weight(1f).aspectRatio(if (columns == 1) 1.55f else 1f)) {
                        index?.let {
                            UploadedPhoto(images[it], Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)).clickable { onPhoto(it) })
                            // The remove button appears only when onRemove is given, and the
                            // detail view never passes one. Its label numbers photos from one.
                            if (onRemove != null) IconButton({ onRemove(it) }, Modifier.align(Alignment.TopEnd).padding(3.dp).size(32.dp).background(Paper.copy(alpha = .94f), CircleShape)) {
                                Icon(Icons.Outlined.Close, "移除未保存照片 ${it + 1}", Modifier.size(18.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Card for one entry: the time, icons for pending migration and photo count, the first photo as a
 * thumbnail, and up to four lines of text, with a fixed caption when the text is blank. Tapping
 * anywhere on the card runs open.
 */
@Composable
internal fun JournalPreview(entry: JournalEntry, open: () -> Unit) {
    PaperCard(modifier = Modifier.fillMaxWidth().clickable(onClick = open)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(journalTime(entry), color = Muted, fontSize = 12.sp, modifier = Modifier.weight(1f))
            if (entry.pendingMigration) Icon(Icons.Outlined.CloudUpload, "旧随记等待同步", Modifier.size(16.dp), tint = Muted)
            if (entry.images.isNotEmpty()) {
                Icon(Icons.Outlined.PhotoLibrary, null, Modifier.size(15.dp), tint = Muted)
                Text(" ${entry.images.size}", color = Muted, fontSize = 11.sp)
            }
            Icon(Icons.Outlined.ChevronRight, "查看随记详情", Modifier.size(20.dp), tint = Muted)
        }
        Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            entry.images.firstOrNull()?.let { UploadedPhoto(it, Modifier.size(72.dp)) }
            Text(entry.text.ifBlank { "这一刻，留在照片里。" }, Modifier.weight(1f), fontSize = 14.sp, lineHeight = 23.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Timeline of all entries, with an optional opened entry. When selectedId is given, the screen
 * opens straight to that entry.
 */
@Composable
internal fun JournalTimelineScreen(store: AppStore, onBack: () -> Unit, selectedId: String? = null) {
    // Saved across recreation, so an opened entry stays open after a rotation.
    val selected = rememberSaveable { mutableStateOf(selectedId) }
    // Keeps a copy of the opened entry so the detail view survives the entry being re-keyed after a refresh.
    val snapshotJson = rememberSaveable {
        // Stored as a JSON string so it can be saved with the screen state. It is null when no
        // entry matches.
        mutableStateOf(store.journalEntries.find { it.id == selectedId }?.let { it.toJournalJson().toString() })
    }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val userId = store.onlineUserId
    // Refreshes on first show and again whenever the online user changes.
    LaunchedEffect(userId) {
        refreshTimeline(scope, store, busy, error)
    }
    if (selected.value != null) {
        // A snapshot that fails to parse is treated as absent.
        val snapshot = snapshotJson.value?.let { runCatching { journalEntryFromJson(JSONObject(it)) }.getOrNull() }
        // Looks up the entry by id first, then by the same date, text and photo list as the
        // snapshot, and finally falls back to the snapshot itself. entry is null only when the id
        // is gone and no snapshot exists, which shows the missing-entry card.
        val entry = store.journalEntries.find { it.id == selected.value }
            ?: if (snapshot == null) null else store.journalEntries.find {
                it.date == snapshot.date && it.text == snapshot.text && it.images == snapshot.images
            } ?: snapshot
        JournalDetailScreen(entry, {
            // When the screen was opened with selectedId, back leaves the whole screen; when the
            // entry was opened from the list, back returns to the list.
            if (selectedId != null) onBack() else selected.value = null
        })
        // Returning here keeps the list's BackHandler from being registered while the detail is
        // shown.
        return
    }
    BackHandler(onBack = onBack)
    // Sorts newest date first, then newest createdAt, with ascending id as the final tie-break so
    // equal entries keep a stable order. All three fields are compared as strings.
    val entries = store.journalEntries.sortedWith(compareByDescending<JournalEntry> { it.date }.thenByDescending { it.createdAt }.thenBy { it.id })
    // groupBy keeps first-seen order, so the groups follow the sorted dates.
    val groups = entries.groupBy { it.date }
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 20.dp),
        contentPadding = PaddingValues(top = 8.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { TimelineHeader(onBack, scope, store, busy, error) }
        item { TimelineIntro(entries) }
        if (busy.value) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        error.value?.let { message -> item { TimelineError(message) } }
        // The empty card waits until loading ends, so it does not flash during a refresh.
        if (entries.isEmpty() && !busy.value) item { EmptyTimeline() }
        // Date keys carry a prefix so they cannot clash with entry ids, since LazyColumn keys must
        // be unique.
        groups.forEach { (date, dayEntries) ->
            item(key = "date:$date") { DateHeader(date, dayEntries) }
            items(dayEntries.size, key = { dayEntries[it].id }) { index ->
                TimelineEntry(dayEntries[index], snapshotJson, selected)
            }
        }
    }
}

@Composable
private fun TimelineHeader(onBack: () -> Unit, scope: CoroutineScope, store: AppStore, busy: MutableState<Boolean>, error: MutableState<String?>) {
    DetailHeader("随记时间线", onBack) {
        IconButton({ refreshTimeline(scope, store, busy, error) }, enabled = !busy.value) { RefreshIcon() }
    }
}

@Composable
private fun TimelineIntro(entries: List<JournalEntry>) {
    // Counts distinct dates and all entries, so five entries over three dates read as 3 days and 5
    // entries.
    Text("${entries.map { it.date }.distinct().size} 天 · ${entries.size} 条随记", color = Muted, fontSize = 12.sp)
}

@Composable
private fun TimelineError(message: String) {
    Text(message, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
}

@Composable
private fun EmptyTimeline() {
    EmptyCard("这里还是一张白纸", "还没有收好的随记，写下今天的第一条吧。")
}

@Composable
private fun DateHeader(date: String, entries: List<JournalEntry>) {
    Text("$date · ${entries.size} 条", Modifier.padding(top = 6.dp), color = Muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun TimelineEntry(entry: JournalEntry, snapshotJson: MutableState<String?>, selected: MutableState<String?>) {
    // The snapshot is taken as the entry opens, so the detail can still show it after a refresh re-keys it.
    JournalPreview(entry) { snapshotJson.value = entry.toJournalJson().toString(); selected.value = entry.id }
}

/**
 * Runs the store refresh in the screen's scope. busy is cleared in finally, so the progress bar
 * stops even if refreshJournals throws. The returned string becomes the error, and a null result
 * clears an older one.
 */
private fun refreshTimeline(
    scope: CoroutineScope,
    store: AppStore,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    scope.launch {
        busy.value = true
        try { error.value = store.refreshJournals() } finally { busy.value = false }
    }
}

/**
 * Detail view for one entry. A null entry shows the missing-entry card, and no photo viewer can
 * open. Photos reuse JournalPhotos without a remove action, so they are read-only.
 */
@Composable
private fun JournalDetailScreen(entry: JournalEntry?, onBack: () -> Unit) {
    val viewer = remember { mutableStateOf<Int?>(null) }
    BackHandler(onBack = onBack)
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 20.dp), contentPadding = PaddingValues(top = 8.dp, bottom = 36.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
        item { JournalDetailHeader(onBack)() }
        if (entry == null) item { MissingEntry() } else {
            item { DetailTop(entry) }
            item { HorizontalDivider(color = WoodDark.copy(alpha = .42f)) }
            // Blank text and an empty photo list each drop their own section.
            if (entry.text.isNotBlank()) item { DetailText(entry) }
            if (entry.images.isNotEmpty()) item { DetailImages(entry, viewer) }
        }
    }
    viewer.value?.let { index -> entry?.let { PhotoViewer(it.images, index) { viewer.value = null } } }
}

@Composable
private fun MissingEntry() {
    EmptyCard("找不到这条随记", "它也许还没同步到这台设备，回到时间线刷新后再看看。")
}

@Composable
private fun DetailTop(entry: JournalEntry) {
    Column {
        Text(entry.date, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(journalTime(entry), color = Muted, fontSize = 12.sp)
            if (entry.pendingMigration) Icon(Icons.Outlined.CloudUpload, "旧随记等待同步", Modifier.padding(start = 6.dp).size(16.dp), tint = Muted)
        }
    }
}

@Composable
private fun DetailText(entry: JournalEntry) {
    Text(entry.text, fontSize = 16.sp, lineHeight = 28.sp)
}

@Composable
private fun DetailImages(entry: JournalEntry, viewer: MutableState<Int?>) {
    JournalPhotos(entry.images, onPhoto = { viewer.value = it })
}
