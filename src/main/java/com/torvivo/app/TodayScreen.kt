/*
 * Builds the Today page from an AppStore: the habits scheduled for the given day, the paused ones,
 * an optional sync-error card, and entries to rewards and insight. Every check-in or undo goes
 * through the local record function. It asks the store to change the count, then compares
 * completion before and after to choose one celebration. Batch counts and pause/resume each wait
 * in a remembered dialog state, and nothing is saved until the user confirms. TodayHabitCard draws
 * one habit from the store's progress, target and today's own count, and passes +1, −1, batch and
 * pause requests back up as callbacks.
 */
package com.torvivo.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.PauseCircle
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.Redeem
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

/** 今天：当天安排的小目标、打卡与撤回、批量记录、暂停与恢复，以及努力值的入口。 */
@Composable
fun TodayScreen(
    store: AppStore,
    today: LocalDate,
    onOpenHabit: (Habit?) -> Unit,
    onOpenRewards: () -> Unit,
    syncError: String?,
    onRetrySync: () -> Unit,
) {
    // Nullable: every show call below uses ?., so with no controller provided, taps still record
    // but nothing is celebrated.
    val celebration = LocalCelebration.current
    // The day in ISO text. This is the form that isCompleted is asked with here and the key
    // TodayHabitCard reads from dailyCounts.
    val date = today.toString()
    val habits = store.scheduledHabits(today)
    // Filtered on deletion and the paused flag only, not on the schedule, so a paused goal is
    // listed for resuming on any day.
    val paused = store.habits.filter { it.deletedOn.isBlank() && it.paused }
    // The habit whose count is being entered in one go, and the pause or resume waiting for its
    // confirmation (a copy with paused already flipped).
    var counting by remember { mutableStateOf<Habit?>(null) }
    var pausing by remember { mutableStateOf<Habit?>(null) }
    // Saveable, so the insight page survives recreation. While it is shown, the early return skips
    // the whole page below, dialogs included.
    var insight by rememberSaveable { mutableStateOf(false) }
    if (insight) {
        InsightScreen(store, { insight = false })
        return
    }

    fun record(habit: Habit, delta: Int) {
        // A lambda so it can be evaluated once before and once after the increment. An empty
        // schedule never counts as done, so a day with nothing planned cannot trigger the day
        // celebration.
        val dayDone = { store.scheduledHabits(today).let { list -> list.isNotEmpty() && list.all { store.isCompleted(it.id, date) } } }
        val wasDone = dayDone()
        val habitWasDone = store.isCompleted(habit.id, date)
        store.incrementHabit(habit.id, delta)
        // Undo (and any non-positive delta) is recorded but never celebrated.
        if (delta <= 0) return
        // The strongest news wins: the whole day, then this goal, then the single step.
        when {
            // Example: two habits with targets 1 and 2, the first done and the second at 1/2. A +1
            // makes wasDone false and dayDone true, so the day message wins over the habit
            // message.
            !wasDone && dayDone() -> celebration?.show("day", "今天的小步都完成了", "${store.scheduledHabits(today).size} 个小目标都照料好了")
            !habitWasDone && store.isCompleted(habit.id, date) -> celebration?.show("habit", "「${habit.title}」完成啦")
            else -> celebration?.show("step", "又前进了一小步")
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The header's done/total uses the same isCompleted test as record, counted over today's
        // scheduled list.
        PageHeader("今天", "${today.monthValue} 月 ${today.dayOfMonth} 日 · 完成 ${habits.count { store.isCompleted(it.id, date) }}/${habits.size}") {
            IconButton({ onOpenHabit(null) }) { Icon(Icons.Outlined.Add, "种下新的小目标", tint = Ink) }
        }
        syncError?.let { error ->
            PaperCard(Modifier.fillMaxWidth()) {
                Text(error, color = Warning, fontSize = 13.sp)
                TextButton(onRetrySync) { Text("重试同步") }
            }
        }
        PaperCard(Modifier.fillMaxWidth()) {
            SettingsRow(Icons.Outlined.Redeem, "努力值与奖励", "${store.effortBalance} 分", onOpenRewards)
        }
        AiHomeStrip(store, today) { insight = true }
        if (habits.isEmpty()) EmptyCard("今天没有安排", "点右上角的 + 种下一个小目标，或去种子架挑一颗喜欢的种子。")
        habits.forEach { habit ->
            TodayHabitCard(store, habit, today, { onOpenHabit(habit) }, { record(habit, it) }, { counting = habit }) {
                // Only a draft is built here; the store changes when the dialog's confirm button
                // calls saveHabit.
                pausing = store.effectiveHabit(habit).copy(paused = true)
            }
        }
        // The section and its hint appear only when at least one habit is paused.
        if (paused.isNotEmpty()) {
            SectionTitle("歇一歇的小目标", "暂停期间不再安排打卡，恢复后照常出现。")
            paused.forEach { habit ->
                PaperCard(Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        HabitGlyph(habit.icon, habit.color, 36)
                        Text(habit.title, Modifier.weight(1f).padding(start = 12.dp), color = Muted)
                        // Resuming uses the same pausing dialog, with paused flipped back to
                        // false.
                        TextButton({ pausing = store.effectiveHabit(habit).copy(paused = false) }) {
                            Icon(Icons.Outlined.PlayCircle, null)
                            Text("恢复", Modifier.padding(start = 4.dp))
                        }
                    }
                }
            }
        }
    }

    counting?.let { habit ->
        var text by remember(habit.id) { mutableStateOf("") }
        // Blank or non-numeric input becomes 0, which keeps the confirm button disabled. Example:
        // typing 2 on a weekly goal at 1/4 records 2, giving 3/4.
        val amount = text.toIntOrNull() ?: 0
        AlertDialog(
            onDismissRequest = { counting = null },
            confirmButton = { TextButton({ record(habit, amount); counting = null }, enabled = amount > 0) { Text("记录") } },
            dismissButton = { TextButton({ counting = null }) { Text("取消") } },
            title = { Text("批量记录「${habit.title}」") },
            text = { HabitNumberField(text, { text = it }, "这次完成了多少${habit.unit}", Modifier.fillMaxWidth(), 4) }
        )
    }
    // The title, explanation and confirm label all follow draft.paused. Confirming saves the whole
    // draft copy through saveHabit.
    pausing?.let { draft ->
        AlertDialog(
            onDismissRequest = { pausing = null },
            confirmButton = { TextButton({ store.saveHabit(draft); pausing = null }) { PauseConfirmLabel(draft) } },
            dismissButton = { TextButton({ pausing = null }) { Text("取消") } },
            title = { Text("${if (draft.paused) "暂停" else "恢复"}「${draft.title}」？") },
            text = { Text(if (draft.paused) "暂停期间不再安排新的打卡，已有记录都会保留。" else "恢复后，它会重新出现在每天的安排里。") }
        )
    }
}

/**
 * One habit's card: title, progress text and bar, batch and pause buttons, undo and the main
 * check-in button.
 */
@Composable
private fun TodayHabitCard(
    store: AppStore,
    habit: Habit,
    today: LocalDate,
    onOpen: () -> Unit,
    onRecord: (Int) -> Unit,
    onCount: () -> Unit,
    onPause: () -> Unit,
) {
    // A weekly goal shows the week's sum so far; undo takes back only today's own records.
    val count = store.progressCount(habit.id, today)
    // Raised to at least 1 so the progress division never divides by zero. A target of 0 is
    // treated as 1.
    val target = store.targetFor(habit.id, today).coerceAtLeast(1)
    // A day or habit missing from dailyCounts reads as 0, which hides the undo button.
    val todayCount = store.dailyCounts[today.toString()]?.get(habit.id) ?: 0
    // For a weekly goal, count is the week's sum, so done means the week's target is reached.
    val done = count >= target
    PaperCard(Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            HabitGlyph(habit.icon, habit.color, 44)
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(habit.title, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                Text("${if (habit.cycle == "weekly") "本周 " else ""}$count/$target ${habit.unit}", color = Muted, fontSize = 12.sp)
            }
            // Batch entry is offered only for targets above 1 that are not yet reached.
            if (target > 1 && !done) IconButton(onCount) { CountHabitCardEditIcon(habit)() }
            IconButton(onPause) { Icon(Icons.Outlined.PauseCircle, "暂停 ${habit.title}", tint = Muted) }
        }
        LinearProgressIndicator(
            progress = { count.toFloat() / target },
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            color = LocalGarden.current.green
        )
        Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Shown only when today has its own records. Counts from earlier days of a weekly goal
            // cannot be taken back here.
            if (todayCount > 0) TextButton({ onRecord(-1) }) { Text("撤回一次") }
            Spacer(Modifier.weight(1f))
            // Label: done gives a disabled light "已完成", a target above 1 gives "+1", and a
            // single-step goal gives "完成".
            WoodButton(if (done) "已完成" else if (target > 1) "+1" else "完成", { onRecord(1) }, enabled = !done, light = done)
        }
    }
}
