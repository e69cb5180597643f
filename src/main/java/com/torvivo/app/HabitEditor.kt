/*
 * Builds the bottom sheet for creating or editing a habit, seeding every form field from the
 * store's effective view of the given habit, or from defaults when it is null. The field values
 * are passed as state holders to HabitEditorSheetContent, so edits made there write straight into
 * this function's state. When versionDraft holds a habit, a confirmation dialog saves it through
 * store.saveHabit and closes the sheet. Deletion waits on showDelete and applies only to habits
 * already in store.habits. The helpers below filter numeric input and open platform date and time
 * pickers that report back through callbacks.
 */
package com.torvivo.app

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import java.time.LocalDate
import java.time.LocalTime
import java.util.Locale

/** 新建或编辑习惯的底部弹窗；保存新版本与删除都需要二次确认。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HabitEditor(
    habit: Habit?,
    store: AppStore,
    onOpenInsights: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Null means a new habit, and every field default below then falls back to a fixed value.
    val initial = habit?.let { store.effectiveHabit(it) }
    val context = LocalContext.current
    // True only when the effective habit's id is still in store.habits, so a habit not found there
    // can never reach the delete dialog.
    val existing = initial != null && initial.id in store.habits.map { it.id }
    // rememberSaveable has no keys here, so these fields are seeded once; passing a different
    // habit while the sheet stays composed does not reseed them.
    val title = rememberSaveable { mutableStateOf(initial?.title ?: "") }
    val subtitle = rememberSaveable { mutableStateOf(initial?.subtitle ?: "") }
    val icon = rememberSaveable { mutableStateOf(initial?.icon ?: "leaf") }
    // 只有既不是 cos: 图标也不是内置矢量图标时，才作为自定义图标文本
    val iconCustom = rememberSaveable {
        // An icon starting with "cos:" or one that has a built-in vector gives an empty string
        // here, while any other icon text is kept.
        mutableStateOf(initial?.icon?.takeIf { !it.startsWith("cos:") && habitVector(it) == null }.orEmpty())
    }
    val color = rememberSaveable { mutableIntStateOf(initial?.color ?: 0) }
    // Numbers are held as text so the fields can be edited freely, and a missing target shows as
    // "1".
    val target = rememberSaveable { mutableStateOf((initial?.target ?: 1).toString()) }
    val unit = rememberSaveable { mutableStateOf(initial?.unit ?: "次") }
    val period = rememberSaveable { mutableStateOf(initial?.period ?: "anytime") }
    val cycle = rememberSaveable { mutableStateOf(initial?.cycle ?: "daily") }
    // 星期几用位掩码保存，第 d 天对应第 d-1 位
    val weekDays = rememberSaveable {
        // For example, days [1, 3] gives 1 or 4 = 0b101, and null days give 0b1111111, meaning all
        // seven days.
        mutableIntStateOf(initial?.days?.fold(0) { m, d -> m or (1 shl (d - 1)) } ?: 0b1111111)
    }
    val startDate = rememberSaveable { mutableStateOf(initial?.startDate ?: LocalDate.now().toString()) }
    val endDate = rememberSaveable { mutableStateOf(initial?.endDate ?: "") }
    // A total goal of zero or less shows as an empty field.
    val totalGoalText = rememberSaveable { mutableStateOf(initial?.totalGoal?.takeIf { it > 0 }?.toString().orEmpty()) }
    val reward = rememberSaveable { mutableStateOf((initial?.reward ?: 10).toString()) }
    val penalty = rememberSaveable { mutableStateOf((initial?.penalty ?: 0).toString()) }
    val reminderTime = rememberSaveable { mutableStateOf(initial?.reminderTime ?: "") }
    val paused = rememberSaveable { mutableStateOf(initial?.paused ?: false) }
    // These four use plain remember, so unlike the fields above they reset on a configuration
    // change.
    val versionDraft = remember { mutableStateOf<Habit?>(null) }
    val showDelete = remember { mutableStateOf(false) }
    val iconError = remember { mutableStateOf<String?>(null) }
    val iconUploading = remember { mutableStateOf(false) }
    // The uploading flag is cleared before the result is handled; a successful upload replaces the
    // icon and clears the custom text.
    val pickImage = rememberImagePicker(store, "icon") { result ->
        iconUploading.value = false
        result.onSuccess {
            icon.value = it
            iconCustom.value = ""
        }.onFailure {
            // The cancel-selection message is ignored, and a failure without a message falls back
            // to a generic retry text.
            if (it.message != "已取消选择") iconError.value = it.message ?: "上传失败，请重试"
        }
    }
    // 图标上传过程中不允许关闭弹窗
    ModalBottomSheet(
        onDismissRequest = { if (!iconUploading.value) onDismiss() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Paper
    ) {
        HabitEditorSheetContent(
            initial = initial,
            existing = existing,
            store = store,
            onOpenInsights = onOpenInsights,
            onDismiss = onDismiss,
            context = context,
            title = title,
            subtitle = subtitle,
            icon = icon,
            custom = iconCustom,
            color = color,
            target = target,
            unit = unit,
            period = period,
            cycle = cycle,
            daysMask = weekDays,
            startDate = startDate,
            endDate = endDate,
            totalGoal = totalGoalText,
            reward = reward,
            penalty = penalty,
            reminder = reminderTime,
            paused = paused,
            replacePlan = versionDraft,
            deleteConfirm = showDelete,
            uploading = iconUploading,
            error = iconError,
            picker = pickImage,
        ).run { invoke() }
    }
    // Confirming saves the draft, clears it and closes the sheet, while cancelling only clears the
    // draft and leaves the sheet open.
    versionDraft.value?.let { v ->
        AlertDialog(
            onDismissRequest = { versionDraft.value = null },
            confirmButton = { TextButton({ store.saveHabit(v); versionDraft.value = null; onDismiss() }) { Text("保存版本") } },
            dismissButton = { TextButton({ versionDraft.value = null }) { Text("取消") } },
            title = { Text("确认修改习惯") },
            text = { Text("本次修改会作为新版本保存，历史记录仍会按记录当天匹配。") }
        )
    }
    // Confirming deletes by the initial habit's id and then closes the sheet.
    if (showDelete.value && initial != null && existing) {
        AlertDialog(
            onDismissRequest = { showDelete.value = false },
            confirmButton = { TextButton({ store.deleteHabit(initial.id); showDelete.value = false; onDismiss() }) { Text("删除", color = MaterialTheme.colorScheme.error) } },
            dismissButton = { TextButton({ showDelete.value = false }) { Text("取消") } },
            title = { Text("删除「${initial.title}」？") },
            text = { Text("删除习惯？") }
        )
    }
}

/**
 * Keeps only digits and truncates them to maxDigits, so "1a23" with maxDigits 2 becomes "12";
 * signs and decimal points cannot be entered.
 */
@Composable
internal fun HabitNumberField(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier, maxDigits: Int) {
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(it.filter(Char::isDigit).take(maxDigits)) },
        modifier = modifier,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true
    )
}

internal fun chooseDate(context: Context, current: String, onPicked: (String) -> Unit) {
    // Empty or unparseable text falls back to today.
    val date = runCatching { LocalDate.parse(current) }.getOrDefault(LocalDate.now())
    // DatePickerDialog months are zero-based, hence the -1 and +1; picked month index 2 becomes
    // month 3, and LocalDate.toString yields yyyy-MM-dd.
    DatePickerDialog(context, { _, y, m, d -> onPicked(LocalDate.of(y, m + 1, d).toString()) }, date.year, date.monthValue - 1, date.dayOfMonth).show()
}

internal fun chooseTime(context: Context, current: String, onPicked: (String) -> Unit) {
    // Empty or invalid text falls back to 20:00, and the picker runs in 24-hour mode.
    val time = runCatching { LocalTime.parse(current) }.getOrDefault(LocalTime.of(20, 0))
    // Locale.ROOT keeps ASCII digits, so hour 7 and minute 5 become "07:05".
    TimePickerDialog(context, { _, h, min -> onPicked(String.format(Locale.ROOT, "%02d:%02d", h, min)) }, time.hour, time.minute, true).show()
}
