/*
 * Renders the body of the habit editor sheet as one scrolling column. It shows a header with the
 * glyph and a close button, then name and description fields, then an insights link and a
 * pending-plan note for an existing habit. Five cards follow, handing look, rhythm, schedule,
 * reminder and reward editing to section composables, and a save button closes the column. Every
 * form value is a MutableState owned by the caller, so this class and the sections read and write
 * the same holders. On save the text is parsed and checked, then a Habit draft is saved, or it is
 * parked in replacePlan when a plan is pending.
 */
package com.torvivo.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own: each field is a caller-owned holder or callback, so several sheets
 * built over the same holders would edit the same values.
 */
internal class HabitEditorSheetContent(
    private val title: MutableState<String>,
    private val subtitle: MutableState<String>,
    private val existing: Boolean,
    private val initial: Habit?,
    private val onOpenInsights: (String) -> Unit,
    private val store: AppStore,
    private val target: MutableState<String>,
    private val reward: MutableState<String>,
    private val penalty: MutableState<String>,
    private val totalGoal: MutableState<String>,
    private val unit: MutableState<String>,
    private val cycle: MutableState<String>,
    private val daysMask: MutableIntState,
    private val endDate: MutableState<String>,
    private val startDate: MutableState<String>,
    private val icon: MutableState<String>,
    private val color: MutableIntState,
    private val period: MutableState<String>,
    private val reminder: MutableState<String>,
    private val paused: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val uploading: MutableState<Boolean>,
    private val custom: MutableState<String>,
    private val picker: () -> Unit,
    private val error: MutableState<String?>,
    private val context: Context,
    private val replacePlan: MutableState<Habit?>,
    private val deleteConfirm: MutableState<Boolean>
) {
    /**
     * Being an operator extension on ColumnScope, it is called as instance() inside a column.
     * imePadding lifts the fields above the soft keyboard, and verticalScroll lets the long form
     * fit small screens.
     */
    @Composable
    operator fun ColumnScope.invoke(
    ) = Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).imePadding().padding(horizontal = 20.dp).padding(bottom = 28.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
    // While uploading, the button is disabled and the click also rechecks the flag, so onDismiss
    // cannot fire mid-upload.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { HabitGlyph(icon.value, color.intValue, 48); Column(Modifier.weight(1f).padding(start = 12.dp)) { Text(if (existing) "照料这个小目标" else "种下一个小目标", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge) }; IconButton(onClick = { if (!uploading.value) onDismiss() }, enabled = !uploading.value) { Text("×") } }
    // Each edit is cut to 40 characters, so a pasted 50-character name keeps only its first 40.
    OutlinedTextField(title.value, { title.value = it.take(40) }, Modifier.fillMaxWidth(), label = { Text("名字") }, singleLine = true)
    OutlinedTextField(subtitle.value, { subtitle.value = it.take(100) }, Modifier.fillMaxWidth(), label = { Text("说明") }, maxLines = 3)
    if (existing) {
        // Does nothing when initial or its id is null.
        SettingsRow(Icons.Outlined.AutoAwesome, "这个目标的回顾与建议", "") { initial?.id?.let(onOpenInsights) }
        // The pending plan is looked up again on every recomposition. Its days are counted with
        // the habit's current unit, so a plan with days {1,3,5} shows 3.
        if (initial != null) store.pendingPlan(initial)?.let { changePlan ->
            Text("${changePlan.effectiveDate} 起：${changePlan.target} ${initial.unit}，每周 ${changePlan.days.size} 天", color = LocalGarden.current.green)
        }
    }
    PaperCard(Modifier.fillMaxWidth()) {
        HabitEditorLookContent(custom, icon, picker, uploading, error, color)(this)
    }
    PaperCard(Modifier.fillMaxWidth()) {
        HabitEditorRhythmContent(cycle, target, unit, period, daysMask)
    }
    PaperCard(Modifier.fillMaxWidth()) {
        HabitEditorScheduleContent(context, startDate, endDate, totalGoal, paused)
    }
    PaperCard(Modifier.fillMaxWidth()) {
        ReminderRows(reminder, context)
    }
    PaperCard(Modifier.fillMaxWidth()) {
        RewardPenaltyRows(existing, cycle, reward, penalty)
    }
    // Holds the last validation message, and the look section can also write to this holder.
    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
    WoodButton(if (existing) "保存小目标" else "种下小目标", {
        // toIntOrNull yields null for blank or non-numeric text, so a blank target fails the range
        // rule below.
        val parsedTarget = target.value.toIntOrNull()
        // A blank total goal counts as 0, while non-numeric text becomes null and is rejected at
        // the last rule.
        val parsedReward = reward.value.toIntOrNull(); val parsedPenalty = penalty.value.toIntOrNull(); val parsedTotalGoal = totalGoal.value.let { if (it.isBlank()) 0 else it.toIntOrNull() }
        // Only the first failing rule sets the message. If every rule passes, the result is null
        // and any earlier message is cleared.
        error.value = when {
            title.value.isBlank() -> "给这个目标取个名字吧"
            parsedTarget == null || parsedTarget !in 1..1000 -> "目标需要 1–1000"
            unit.value.isBlank() -> "写一个计数单位吧"
            // Under a daily cycle, mask 5 (bits 0 and 2) gives days {1,3}. A weekly cycle ignores
            // the mask and stores all seven days.
            cycle.value == "daily" && daysMask.intValue == 0 -> "至少选择一个重复日期"
            // Dates are compared as strings, character by character, and a blank end date skips
            // this rule.
            endDate.value.isNotBlank() && endDate.value < startDate.value -> "结束日期不能早于开始日期"
            // Reward and penalty share one message, so an invalid value in either field shows the
            // same text.
            parsedReward == null || parsedReward !in 0..10000 || parsedPenalty == null || parsedPenalty !in 0..10000 -> "努力值需要在 0–10000 之间"
            // Once every rule passes, all the parsed values are non-null, and the !! in the draft
            // depend on that. An edited habit is copied from initial, while a new one starts from
            // Habit(title).
            parsedTotalGoal == null || parsedTotalGoal !in 0..1000000 -> "累计目标不能超过 1000000"
            else -> null
        }
        // 掩码第 (d - 1) 位表示第 d 天；有待生效的计划时先交给替换确认
        if (error.value == null) { val draft = (initial ?: Habit(title = title.value)).copy(title = title.value, subtitle = subtitle.value, icon = icon.value, color = color.intValue, days = if (cycle.value == "weekly") (1..7).toSet() else (1..7).filter { (1 shl (it - 1)) and daysMask.intValue != 0 }.toSet(), target = parsedTarget!!, unit = unit.value, period = period.value, reward = parsedReward!!, penalty = parsedPenalty!!, reminderTime = reminder.value, startDate = startDate.value, endDate = endDate.value, totalGoal = parsedTotalGoal!!, paused = paused.value, cycle = cycle.value); if (initial?.let { store.pendingPlan(it) } != null) replacePlan.value = draft else { store.saveHabit(draft); onDismiss() } }
    }, Modifier.fillMaxWidth(), enabled = !uploading.value, icon = Icons.Outlined.Check)
    // Only raises deleteConfirm. This class deletes nothing itself.
    if (existing) TextButton({ deleteConfirm.value = true }, Modifier.fillMaxWidth(), enabled = !uploading.value) { Text("删除") }
    }
}
