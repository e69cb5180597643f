/*
 * Builds a bottom-sheet editor for a team goal. TeamGoalEditor keeps every field as saveable
 * state, seeded once from the goal being edited or from defaults. It hands those state holders to
 * four card sections and to TeamGoalEditorSaveButton, which read and write them directly, so there
 * is no separate draft object until save. Closing and cancelling are both blocked while a save is
 * busy or a cover upload runs. The cover button sets the uploading flag before the picker opens,
 * and the picker's callback clears it on every result.
 */
package com.torvivo.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Eco
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.LocalDate

/**
 * The team goal editor: a captain's goal starts at once, a member's new goal goes to the captain as
 * a proposal. The draft reaches onSave only through TeamGoalEditorSaveButton.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TeamGoalEditor(
    store: AppStore,
    initial: TeamGoal?,
    captain: Boolean,
    busy: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onSave: (TeamGoalDraft) -> Unit
) {
    // Passed down to the date and time pickers in the schedule and effort cards.
    val context = LocalContext.current
    // rememberSaveable has no keys here, so each field reads initial only on first composition and
    // survives configuration changes; a later change to initial does not reset the draft.
    val title = rememberSaveable { mutableStateOf(initial?.title.orEmpty()) }
    val description = rememberSaveable { mutableStateOf(initial?.description.orEmpty()) }
    val cover = rememberSaveable { mutableStateOf(initial?.cover.orEmpty()) }
    val icon = rememberSaveable { mutableStateOf(initial?.icon ?: "spark") }
    // Holds an index into HabitColors, which the colour grid selects by position, not a colour
    // value.
    val color = rememberSaveable { mutableIntStateOf(initial?.color ?: 0) }
    // Target, reward, penalty and total are held as text so a field can be empty while typing.
    // With no initial goal the target starts as "1".
    val target = rememberSaveable { mutableStateOf((initial?.target ?: 1).toString()) }
    val unit = rememberSaveable { mutableStateOf(initial?.unit ?: "次") }
    val period = rememberSaveable { mutableStateOf(initial?.period ?: "anytime") }
    val cycle = rememberSaveable { mutableStateOf(initial?.cycle ?: "daily") }
    // Day d is bit d - 1, as TeamGoalEditorSaveButton reads it back.
    val daysMask = rememberSaveable { mutableIntStateOf(initial?.days?.fold(0) { mask, day -> mask or (1 shl (day - 1)) } ?: 0b1111111) }
    // A blank stored start date counts as missing and falls back to today, in LocalDate's ISO form
    // such as 2024-03-05.
    val startDate = rememberSaveable { mutableStateOf(initial?.startDate?.ifBlank { null } ?: LocalDate.now().toString()) }
    val endDate = rememberSaveable { mutableStateOf(initial?.endDate.orEmpty()) }
    // A total of zero or less shows as an empty field, the same as having no total.
    val totalGoal = rememberSaveable { mutableStateOf(initial?.totalGoal?.takeIf { it > 0 }?.toString().orEmpty()) }
    val reward = rememberSaveable { mutableStateOf((initial?.reward ?: 10).toString()) }
    val penalty = rememberSaveable { mutableStateOf((initial?.penalty ?: 0).toString()) }
    val reminderTime = rememberSaveable { mutableStateOf(initial?.reminderTime.orEmpty()) }
    val paused = rememberSaveable { mutableStateOf(initial?.paused ?: false) }
    // Upload state uses plain remember, so unlike the draft fields it resets if the sheet is
    // recreated.
    val uploading = remember { mutableStateOf(false) }
    val uploadError = remember { mutableStateOf<String?>(null) }
    // On success the returned string becomes the cover. On failure, the picker's cancel message is
    // ignored; any other failure shows its message, or a generic retry text when it has none.
    val pickCover = rememberImagePicker(store, "cover") { result ->
        uploading.value = false
        result.onSuccess { cover.value = it }
            .onFailure { if (it.message != "已取消选择") uploadError.value = it.message ?: "上传失败，请重试" }
    }
    // Neither a running save nor an upload may be cut off by closing the sheet.
    ModalBottomSheet(
        onDismissRequest = { if (!busy && !uploading.value) onDismiss() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Paper
    ) {
        // The column scrolls, so all four cards remain reachable on short screens or with the
        // keyboard open.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 28.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Previews the currently chosen icon and colour at 48 before saving.
                HabitGlyph(icon.value, color.intValue, 48)
                // The heading has three cases: editing an existing goal, a captain creating one,
                // or a member proposing one.
                Text(
                    if (initial != null) "调整小队目标" else if (captain) "新的小队目标" else "向队长提议一个目标",
                    Modifier.weight(1f).padding(start = 12.dp), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge
                )
            }
            // The caller's error, for example from a failed save, is shown above all cards.
            error?.let { TeamError(it) }
            PaperCard(Modifier.fillMaxWidth()) {
                // The card content lambda supplies a ColumnScope receiver, which this extension
                // needs.
                TeamGoalEditorLookContent(title, description, cover, icon, color, busy, uploading, uploadError, pickCover)
            }
            // A new section object is built on each recomposition from the current states and
            // invoked with the card's ColumnScope.
            PaperCard(Modifier.fillMaxWidth()) { TeamGoalEditorRhythmContent(cycle, busy, target, unit, period, daysMask)(this) }
            // chooseDate is passed as a function reference, so the schedule card only calls
            // whatever picker it is given.
            PaperCard(Modifier.fillMaxWidth()) { TeamGoalEditorScheduleContent(context, ::chooseDate, startDate, endDate, totalGoal, paused) }
            PaperCard(Modifier.fillMaxWidth()) { TeamGoalEditorEffortContent(context, reward, penalty, reminderTime)(this) }
            Row(Modifier.fillMaxWidth(), Arrangement.End, Alignment.CenterVertically) {
                // Cancel uses the same guard as the sheet's dismiss request.
                TextButton(onDismiss, enabled = !busy && !uploading.value) { Text("取消") }
                // The save button is built from every state holder and invoked with no arguments;
                // it also gets captain and initial, which decide what a save means.
                TeamGoalEditorSaveButton(
                    busy, onSave, target, reward, penalty, totalGoal, uploading, title, description, unit, cycle, daysMask,
                    endDate, startDate, cover, icon, color, period, reminderTime, paused, captain, initial
                )()
            }
        }
    }
}

/** Title, description, cover, icon and colour of a team goal. */
@Composable
private fun ColumnScope.TeamGoalEditorLookContent(
    title: MutableState<String>,
    description: MutableState<String>,
    cover: MutableState<String>,
    icon: MutableState<String>,
    color: MutableIntState,
    busy: Boolean,
    uploading: MutableState<Boolean>,
    uploadError: MutableState<String?>,
    pickCover: () -> Unit,
) {
    // Shared by the title, description and cover fields and the icon and colour grids below.
    Text("目标的样子", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    // Input past 40 characters is cut off rather than flagged.
    OutlinedTextField(title.value, { title.value = it.take(40) }, Modifier.fillMaxWidth().padding(top = 10.dp), label = { Text("目标名称") }, enabled = !busy, singleLine = true)
    // The description may be long while typing; saving waits until it is 300 characters or fewer.
    OutlinedTextField(
        description.value, { description.value = it }, Modifier.fillMaxWidth().padding(top = 8.dp),
        label = { Text("说明") }, enabled = !busy, isError = description.value.length > 300,
        supportingText = { Text("${description.value.length}/300") }, maxLines = 4,
    )
    // The preview and remove button appear only when a cover exists; the pick button takes the
    // remaining width.
    Row(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        if (cover.value.isNotBlank()) UploadedPhoto(cover.value, Modifier.size(56.dp))
        // Flagged before the picker opens, so a second tap cannot start another pick.
        OutlinedButton({ uploading.value = true; uploadError.value = null; pickCover() }, Modifier.weight(1f), enabled = !busy && !uploading.value) {
            // Three labels: uploading, no cover yet, or replacing the current cover.
            Text(if (uploading.value) "正在上传封面" else if (cover.value.isBlank()) "添加封面" else "更换封面")
        }
        // Removing only clears the stored string. It is disabled during an upload, while the pick
        // callback may still set the cover.
        if (cover.value.isNotBlank()) TextButton({ cover.value = "" }, enabled = !uploading.value) { Text("移除") }
    }
    // The bar shows for as long as the uploading flag is set, until the picker callback clears it.
    if (uploading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
    uploadError.value?.let { TeamError(it) }
    // Icons are laid out six per row. SpaceBetween spreads each row, so a shorter last row spaces
    // its items more widely.
    HabitIconNames.chunked(6).forEach { row ->
        Row(Modifier.fillMaxWidth().padding(top = 10.dp), Arrangement.SpaceBetween, Alignment.Top) {
            row.forEach { name ->
                val selected = icon.value == name
                // Selection compares the stored name, so a stored name not in HabitIconNames
                // leaves no tile highlighted. Names without a vector draw the Eco icon.
                Box(
                    Modifier.size(43.dp).clip(RoundedCornerShape(10.dp))
                        .background(if (selected) MaterialTheme.colorScheme.primaryContainer else Paper)
                        .border(if (selected) 2.dp else 1.dp, if (selected) MaterialTheme.colorScheme.primary else Muted.copy(alpha = .18f), RoundedCornerShape(10.dp))
                        .clickable { icon.value = name }
                        .semantics { contentDescription = "图标 $name" },
                    Alignment.Center,
                ) { Icon(habitVector(name) ?: Icons.Outlined.Eco, null, Modifier.size(23.dp), Ink) }
            }
        }
    }
    // The colour grid works by index: tapping stores the index, and the accessibility label counts
    // from 1.
    HabitColors.indices.chunked(6).forEach { indices ->
        Row(Modifier.fillMaxWidth().padding(top = 14.dp), Arrangement.SpaceBetween, Alignment.Top) {
            indices.forEach { index ->
                val selected = color.intValue == index
                Box(
                    Modifier.size(38.dp).clip(CircleShape).background(HabitColors[index])
                        .border(if (selected) 2.dp else 1.dp, if (selected) Ink else Muted.copy(alpha = .2f), CircleShape)
                        .clickable { color.intValue = index }
                        .semantics { contentDescription = "颜色 ${index + 1}" },
                    Alignment.Center,
                ) { if (selected) Icon(Icons.Outlined.Check, null, Modifier.size(19.dp), Ink) }
            }
        }
    }
}

/**
 * The rhythm card: cycle, target and unit, time of day and, for daily goals, the weekdays. All
 * editable values live in caller-owned state, so edits are written straight back to the caller.
 */
private class TeamGoalEditorRhythmContent(
    private val cycle: MutableState<String>,
    private val busy: Boolean,
    private val target: MutableState<String>,
    private val unit: MutableState<String>,
    private val period: MutableState<String>,
    private val daysMask: MutableIntState,
) : @Composable (ColumnScope) -> Unit {

    /**
     * The card's content comes from the caller-owned states, not from the scope parameter.
     */
    @Composable
    override fun invoke(scope: ColumnScope) {
        // The header row holds the title and a help button explaining daily versus weekly cycles.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("按自己的节奏", Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            HelpButton("每日与每周计划", "每日目标在选中的日期分别完成；每周目标从周一到周日累计，周一重新开始。")
        }
        // The segments read and write cycle; the target label below changes with it.
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth().padding(top = 10.dp)) {
            TeamGoalCycleSegments(cycle)
        }
        Row(
            Modifier.fillMaxWidth().padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Only digits up to seven characters are kept, so the largest target is 9999999.
            // Pasted text loses its non-digits, for example "1a2" becomes "12".
            OutlinedTextField(
                target.value,
                { target.value = it.filter(Char::isDigit).take(7) },
                Modifier.weight(1f),
                label = { TeamGoalTargetLabel(cycle) },
                enabled = !busy,
                supportingText = { TeamGoalTargetSupporting() },
                isError = false,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            // Units longer than eight characters are truncated.
            OutlinedTextField(unit.value, { unit.value = it.take(8) }, Modifier.weight(1f), label = { TeamGoalUnitLabel() }, enabled = !busy, singleLine = true)
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each periods entry becomes one chip. Tapping sets that value, and tapping a selected
            // chip keeps it, so exactly one period stays chosen.
            periods.forEach { (value, label) -> FilterChip(period.value == value, { period.value = value }, { TeamGoalPeriodLabel(label) }) }
        }
        // The weekday row is hidden for weekly cycles, but daysMask is left as is, so switching
        // back to daily restores the earlier selection.
        if (cycle.value == "daily") {
            Text("重复日期", Modifier.padding(top = 8.dp, bottom = 6.dp), style = MaterialTheme.typography.bodyMedium)
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Bit i of the mask marks weekday i (Monday first) as selected.
                listOf("一", "二", "三", "四", "五", "六", "日").forEachIndexed { i, label ->
                    val active = (daysMask.intValue and (1 shl i)) != 0
                    // Each tap flips bit i with xor. For example, a mask of 0b0000101 (Monday and
                    // Wednesday) becomes 0b0000111 after tapping Tuesday (i = 1); tapping again
                    // clears it.
                    Box(
                        Modifier.weight(1f).heightIn(min = 34.dp).clip(RoundedCornerShape(8.dp))
                            .background(if (active) MaterialTheme.colorScheme.primaryContainer else Paper)
                            .clickable { daysMask.intValue = (1 shl i) xor daysMask.intValue },
                        contentAlignment = Alignment.Center,
                    ) { Text(label) }
                }
            }
        }
    }
}

/**
 * Start and end dates, an optional total and the pause switch. All edits go straight into the
 * caller's states, and dates come only from the injected chooseDate callback, never from typed
 * text.
 */
@Suppress("FunctionName")
@Composable
internal fun ColumnScope.TeamGoalEditorScheduleContent(
    context: Context,
    chooseDate: (Context, String, (String) -> Unit) -> Unit,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    totalGoal: MutableState<String>,
    paused: MutableState<Boolean>,
) {
    Text("生效与累计", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    // The picker opens at the current start date and replaces it with the picked date.
    SettingsRow(Icons.Outlined.CalendarMonth, "开始日期", startDate.value) {
        chooseDate(context, startDate.value) { startDate.value = it }
    }
    // A blank end date means the goal has no end. With no end date, the picker opens at the start
    // date.
    SettingsRow(Icons.Outlined.EventAvailable, "结束日期", endDate.value.ifBlank { "一直坚持" }) {
        chooseDate(context, endDate.value.ifBlank { startDate.value }) { endDate.value = it }
    }
    if (endDate.value.isNotBlank()) {
        // Resetting to blank returns the goal to having no end date; the button shows only while
        // an end date is set.
        TextButton(onClick = { endDate.value = "" }) { Text("改为一直坚持") }
    }
    // Same digit filter and seven-character limit as the target; blank means no total, matching
    // how a zero total is loaded.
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
        // The pause flag is saved with the rest of the draft; this card does not receive busy, so
        // its controls stay enabled during a save.
        Switch(checked = paused.value, onCheckedChange = { paused.value = it })
    }
}

/**
 * Reward, penalty and reminder time for the goal. Like the rhythm card, it is invoked with the
 * card's ColumnScope and writes edits straight into the caller's states.
 */
private class TeamGoalEditorEffortContent(
    private val context: Context,
    private val reward: MutableState<String>,
    private val penalty: MutableState<String>,
    private val reminderTime: MutableState<String>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("努力值与提醒", Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            HelpButton("努力值怎样结算", "完成按比例获得努力值，未完成在周期结束后扣除；设置为 0 就不扣分。")
        }
        // Both fields keep only digits, at most five of them.
        Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // With five digits at most, the largest reward or penalty is 99999. An empty field
            // stays empty, not zero.
            OutlinedTextField(reward.value, { reward.value = it.filter(Char::isDigit).take(5) }, label = { Text("奖励", maxLines = 1) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.weight(1f))
            OutlinedTextField(penalty.value, { penalty.value = it.filter(Char::isDigit).take(5) }, label = { Text("扣分", maxLines = 1) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.weight(1f))
        }
        // A blank time means no reminder and shows the placeholder. The picker starts from the
        // current time and writes the picked one back.
        SettingsRow(Icons.Outlined.NotificationsActive, "提醒时间", reminderTime.value.ifBlank { "还没设置" }) { chooseTime(context, reminderTime.value) { reminderTime.value = it } }
        // Clearing the time removes the reminder; the button shows only while a time is set.
        if (reminderTime.value.isNotBlank()) TextButton({ reminderTime.value = "" }) { Text("不设置提醒") }
    }
}
