/*
 * Shows a review of habit progress over a week, month or year and lists recent journal entries.
 * The segmented buttons set the period type and the chevrons step back through earlier periods.
 * reviewRange turns today, the period type and the step count into an inclusive start and end
 * date, with the end never later than today. All totals are recomputed from AppStore on each
 * composition. Setting a flag replaces the whole screen with InsightScreen or
 * JournalTimelineScreen through an early return, and ProgressBars draws the per-day or per-month
 * bars.
 */
package com.torvivo.app

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.TemporalAdjusters
import kotlin.math.roundToInt

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReviewScreen(store: AppStore, today: LocalDate) {
    val context = LocalContext.current
    // range 0 means week, 1 means month, and any other value means year. offset counts periods
    // back from the current one, where 0 is the current period. These survive recreation through
    // rememberSaveable, while error uses plain remember and is lost.
    var range by rememberSaveable { mutableIntStateOf(0) }
    var offset by rememberSaveable { mutableIntStateOf(0) }
    // The selected date is kept as LocalDate.toString text so it can be saved and compared as a
    // string against the range bounds below.
    var selectedDate by rememberSaveable { mutableStateOf<String?>(null) }
    var showTimeline by rememberSaveable { mutableStateOf(false) }
    // Holds the entry the timeline should open at; null opens the timeline without a chosen entry.
    var journalEntryId by rememberSaveable { mutableStateOf<String?>(null) }
    var showInsight by rememberSaveable { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var motivation by rememberSaveable { mutableStateOf("每一页日常，都值得被好好收藏。") }
    val (start, end) = reviewRange(today, range, offset)
    // The list is inclusive at both ends. Because end is clipped to today, if today is a Wednesday
    // in the current week, dates holds only Monday to Wednesday, three days.
    val dates = generateSequence(start) { it.plusDays(1) }.takeWhile { !it.isAfter(end) }.toList()
    // Counts each habit and day pair that the store reports as completed, summed over the period.
    val completed = dates.sumOf { date -> store.statisticalHabits(date).count { store.isCompleted(it.id, date.toString()) } }
    val targetCount = dates.sumOf { store.statisticalHabits(it).size }
    // A day is active when any count recorded for it is positive, whichever habits those counts
    // belong to.
    val activeDays = dates.count { date -> store.dailyCounts[date.toString()]?.values.orEmpty().any { it > 0 } }
    // Each habit-day adds its progress divided by its target, clamped to 0..1, so going past a
    // target adds nothing extra. For example, 3 of 2 adds 1.0 and 1 of 4 adds 0.25.
    val progressSum = dates.sumOf { date ->
        store.statisticalHabits(date).sumOf { habit ->
            (store.progressCount(habit.id, date).toDouble() / store.targetFor(habit.id, date)).coerceIn(0.0, 1.0)
        }
    }
    // The rate is the mean of those clamped ratios. The two habit-days above give 1.25 / 2 =
    // 0.625, which is shown as 63%.
    val rate = if (targetCount == 0) 0f else (progressSum / targetCount).toFloat()
    // Filtering and sorting compare date strings, which assumes entry dates use the same ISO text
    // as LocalDate.toString so that text order matches date order. Entries sort newest first, with
    // ties broken by createdAt and then id.
    val recentJournals = store.journalEntries
        .filter { it.date >= today.minusDays(2).toString() && it.date <= today.toString() }
        .sortedWith(
            compareByDescending<JournalEntry> { it.date }
                .thenByDescending { it.createdAt }
                .thenByDescending { it.id }
        )
    // Every state holder is declared above this return, so values persist while the insight screen
    // is shown. The LaunchedEffect below leaves composition here and launches again when this
    // screen comes back.
    if (showInsight) {
        InsightScreen(store, { showInsight = false })
        return
    }
    // The effect reruns whenever onlineUserId changes. With no user, the journals are not
    // refreshed and the default motivation line stays. It sits above the timeline return, so it
    // stays active while the timeline is open.
    LaunchedEffect(store.onlineUserId) {
        if (store.onlineUserId == null) return@LaunchedEffect
        store.refreshJournals()
        motivation = store.getMotivation("review")
    }

    // Closing the timeline clears journalEntryId, so a later tap on 查看 opens it without a
    // preselected entry.
    if (showTimeline) {
        JournalTimelineScreen(store, {
            showTimeline = false
            journalEntryId = null
        }, journalEntryId)
        return
    }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(top = 22.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        PageHeader("时光手账", "那些小小坚持，都在悄悄生长") {
            HelpButton(
                "手账与统计",
                "每日目标按当天记录计算；周目标在周期结束日计入一次，本周未结束时使用今天的累计进度。周目标不会每天重复计为未完成。点选日期可查看当日状态。\n\n今日随记可保存多条，保存后不可修改或删除，也不能补写往日。下方只展示今天和前两天的随记；全部内容可从「查看」或「我的日记」进入。",
            )
            // The shared text repeats the totals from the metric card. Any Throwable from
            // launching the chooser is caught and shown as the error text further down.
            IconButton(onClick = {
                val text = "我的小步手账 | $start 至 $end\n完成 $completed 次目标，$activeDays 天留下进步，阶段进度 ${(rate * 100).roundToInt()}%。"
                try {
                    context.startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, text)
                            },
                            "分享我的成长",
                        ),
                    )
                } catch (_: Throwable) {
                    error = "暂时无法打开分享"
                }
            }) { Icon(Icons.Outlined.Share, contentDescription = "分享") }
        }
        SceneBanner(store.theme)
        SettingsRow(
            Icons.Outlined.AutoAwesome,
            "每日与每周回顾",
            "",
            { showInsight = true },
        )
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            // Changing the period type resets offset so the new view starts at the current period.
            listOf("周", "月", "年").forEachIndexed { index, label ->
                SegmentedButton(
                    selected = range == index,
                    onClick = {
                        range = index
                        offset = 0
                    },
                    shape = SegmentedButtonDefaults.itemShape(index, 3),
                ) { Text(label) }
            }
        }
        Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) {
            // Going back is capped at 100 periods. Going forward stops at offset 0, so a period
            // after the current one is never shown.
            IconButton(onClick = { if (offset < 100) offset++ }, enabled = offset < 100) {
                Icon(Icons.Outlined.ChevronLeft, contentDescription = "上一段")
            }
            val title = when (range) {
                0 -> "${start.monthValue}.${start.dayOfMonth} — ${end.monthValue}.${end.dayOfMonth}"
                1 -> "${start.year} 年 ${start.monthValue} 月"
                else -> "${start.year} 年"
            }
            Text(title, Modifier.weight(1f), textAlign = TextAlign.Center, fontWeight = FontWeight.Medium)
            IconButton(onClick = { offset-- }, enabled = offset > 0) {
                Icon(Icons.Outlined.ChevronRight, contentDescription = "下一段")
            }
        }
        PaperCard(Modifier.fillMaxWidth()) {
            Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.Top) {
                Metric(completed.toString(), "次完成", Modifier.weight(1f))
                Metric(activeDays.toString(), "天有进步", Modifier.weight(1f))
                Metric("${(rate * 100).roundToInt()}%", "阶段进度", Modifier.weight(1f))
            }
        }
        Text(if (range == 2) "这一年的生长" else "每一天的小脚印", fontWeight = FontWeight.Bold, fontSize = 18.sp)
        // In week view each bar index is also an index into dates, because values is built from
        // dates in the same order.
        if (range == 0) {
            val values = dates.map { it.dayOfMonth.toString() to store.statisticalCompletionRate(it) }
            ProgressBars(values, onClick = { selectedDate = dates[it].toString() })
        } else if (range == 1) {
            // Monday has dayOfWeek value 1, so a month starting on Monday gets no blank cells. A
            // month starting on Wednesday gets 2 blanks, which puts day 1 under column 三. The last
            // chunk can hold fewer than 7 cells, and getOrNull fills the missing columns with
            // empty boxes.
            val leading = start.dayOfWeek.value - 1
            val cells = MutableList<LocalDate?>(leading) { null } + dates
            Row(Modifier.fillMaxWidth()) {
                listOf("一", "二", "三", "四", "五", "六", "日").forEach {
                    Text(it, Modifier.weight(1f), color = Muted, fontSize = 11.sp, textAlign = TextAlign.Center)
                }
            }
            cells.chunked(7).forEach { week ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                    (0..6).forEach { column ->
                        val date = week.getOrNull(column)
                        val progress = date?.let(store::statisticalCompletionRate) ?: 0f
                        val selected = date != null && date.toString() == selectedDate
                        // The tint alpha goes from 0.2 at no progress to 1.0 at full progress. A
                        // selected day uses solid green instead.
                        Box(
                            Modifier
                                .weight(1f)
                                .height(42.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (selected) LocalGarden.current.green else LocalGarden.current.light.copy(alpha = 0.2f + progress * 0.8f))
                                .then(if (date != null) Modifier.clickable { selectedDate = date.toString() } else Modifier),
                            Alignment.Center,
                        ) {
                            if (date != null) Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(date.dayOfMonth.toString(), color = if (selected) Color.White else Ink, fontSize = 12.sp)
                                // The underline is drawn only when there is progress, and its
                                // width grows from 8 dp toward 23 dp at full progress.
                                if (progress > 0f) Box(Modifier.padding(top = 2.dp).width((8 + progress * 15).dp).height(3.dp).background(if (selected) Color.White else LocalGarden.current.green, RoundedCornerShape(2.dp)))
                            }
                        }
                    }
                }
            }
        } else {
            // Year view makes one bar per month from January up to end's month, so the current
            // year stops at today's month. Each month uses the same clamped mean as rate, and the
            // bars are split into rows of six.
            val values = (1..end.monthValue).map { month ->
                val monthDates = dates.filter { it.monthValue == month }
                val total = monthDates.sumOf { store.statisticalHabits(it).size }
                val sum = monthDates.sumOf { date ->
                    store.statisticalHabits(date).sumOf { habit ->
                        (store.progressCount(habit.id, date).toDouble() / store.targetFor(habit.id, date)).coerceIn(0.0, 1.0)
                    }
                }
                month.toString() to if (total == 0) 0f else (sum / total).toFloat()
            }
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                values.chunked(6).forEach { ProgressBars(it) }
            }
        }
        // The detail line appears only while the selected date lies inside the shown period. The
        // selection is kept when navigating, so it shows again on returning to that period. It
        // uses scheduledHabits and completionRate rather than the statistical variants, so its
        // figures can differ from the bars.
        selectedDate?.takeIf { it >= start.toString() && it <= end.toString() }?.let { selected ->
            val date = LocalDate.parse(selected)
            val scheduled = store.scheduledHabits(date)
            val finished = scheduled.count { store.isCompleted(it.id, selected) }
            Text("${date.monthValue} 月 ${date.dayOfMonth} 日 · 完成 $finished / ${scheduled.size} 个目标 · 进度 ${(store.completionRate(date) * 100).roundToInt()}%", color = Muted, fontSize = 12.sp)
        }
        Text(motivation, color = Muted, fontSize = 14.sp, lineHeight = 24.sp)
        // A big goal qualifies when it is not archived, has a blank deletedOn and has a positive
        // totalGoal. Only the first five are shown.
        val totalGoals = store.habits.filter { !it.archived && it.deletedOn.isBlank() && it.totalGoal > 0 }
        if (totalGoals.isNotEmpty()) {
            PaperCard(Modifier.fillMaxWidth()) {
                Text("慢慢靠近的大目标", fontWeight = FontWeight.Bold)
                // current adds this habit's counts over every date in dailyCounts, not just the
                // shown period, summing as Long. The bar ratio is clamped to 0..1.
                totalGoals.take(5).forEach { habit ->
                    val current = store.dailyCounts.values.sumOf { (it[habit.id] ?: 0).toLong() }
                    Text("${habit.title} · $current / ${habit.totalGoal} ${habit.unit}", Modifier.padding(top = 14.dp), fontSize = 12.sp)
                    LinearProgressIndicator({ (current.toDouble() / habit.totalGoal).coerceIn(0.0, 1.0).toFloat() }, Modifier.fillMaxWidth().padding(top = 7.dp))
                }
            }
        }
        HorizontalDivider(color = Ink.copy(alpha = 0.15f))
        JournalComposer(store, today)
        HorizontalDivider(color = Ink.copy(alpha = 0.15f))
        Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) {
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text("这段时间的随记", fontWeight = FontWeight.Bold, fontSize = 19.sp)
                Text("最近三天 · ${recentJournals.size} 条", Modifier.padding(top = 5.dp), color = Muted, fontSize = 12.sp)
            }
            TextButton(onClick = { journalEntryId = null; showTimeline = true }) { Text("查看") }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        if (recentJournals.isEmpty()) LeafEmpty("这里还是一张白纸", "最近三天，尚未留下随记。")
        // groupBy keeps the order in which each date first appears, so groups stay newest first
        // and entries keep their sorted order.
        recentJournals.groupBy { it.date }.forEach { (date, entries) ->
            Text(date, color = Muted, fontSize = 12.sp)
            entries.forEach { entry -> JournalPreview(entry) { journalEntryId = entry.id; showTimeline = true } }
        }
    }
}

/**
 * Draws one equal-width column per value. When onClick is given, a tapped column passes its index.
 * The percent label uses the raw value, while the bar height and tint use the value clamped to
 * 0..1.
 */
@Composable
private fun ProgressBars(values: List<Pair<String, Float>>, onClick: ((Int) -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.Top,
    ) {
        values.forEachIndexed { index, (label, value) ->
            Column(
                Modifier
                    .weight(1f)
                    .then(if (onClick != null) Modifier.clickable { onClick(index) } else Modifier),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The fixed 126 dp box with bottom alignment gives every bar the same baseline
                // whatever its height.
                Box(Modifier.fillMaxWidth().height(126.dp), Alignment.BottomCenter) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("${(100 * value).roundToInt()}%", color = Muted, fontSize = 9.sp, lineHeight = 12.sp, maxLines = 1)
                        Spacer(Modifier.height(6.dp))
                        // The height is 5 + 91 × value dp, so 0 gives 5 dp, 0.5 gives 50.5 dp and
                        // 1 gives 96 dp. The alpha runs from 0.35 to 1.0.
                        Box(Modifier.fillMaxWidth().height((5 + 91 * value.coerceIn(0f, 1f)).dp).clip(RoundedCornerShape(topStart = 6.dp, topEnd = 6.dp)).background(LocalGarden.current.green.copy(alpha = value.coerceIn(0f, 1f) * 0.65f + 0.35f)))
                    }
                }
                Text(label, Modifier.padding(top = 7.dp), color = Muted, fontSize = 11.sp, lineHeight = 16.sp, maxLines = 1)
            }
        }
    }
}

/**
 * A week starts on the Monday on or before today, moved back offset weeks, and ends six days later
 * or today, whichever is earlier. A month runs from day 1 to its last day or today. Any other
 * range is a calendar year, ending on December 31 or today.
 */
private fun reviewRange(today: LocalDate, range: Int, offset: Int): Pair<LocalDate, LocalDate> = when (range) {
    0 -> { val start = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).minusWeeks(offset.toLong()); start to minOf(start.plusDays(6), today) }
    1 -> { val month = YearMonth.from(today).minusMonths(offset.toLong()); month.atDay(1) to minOf(month.atEndOfMonth(), today) }
    else -> { val year = today.year - offset; LocalDate.of(year, 1, 1) to LocalDate.of(year, 12, 31).let { minOf(it, today) } }
}
