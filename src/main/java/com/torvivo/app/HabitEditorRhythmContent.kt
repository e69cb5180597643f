/*
 * Builds the rhythm section of a habit editor: a titled help row, a daily or weekly choice, target
 * and unit fields, period chips and, for daily habits, a weekday picker. Every value lives in a
 * MutableState holder passed in by the caller, so each control writes straight into caller-owned
 * state and recomposition redraws from it. The cycle string drives the layout: "weekly" relabels
 * the target field and hides the weekday picker. The weekday choice is a seven-bit Int mask whose
 * bits are flipped one at a time or replaced by presets.
 */
package com.torvivo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Declared on ColumnScope so its rows stack directly in the caller's Column; it adds no container
 * of its own.
 */
@Composable
internal fun ColumnScope.HabitEditorRhythmContent(
    cycle: MutableState<String>,
    target: MutableState<String>,
    unit: MutableState<String>,
    period: MutableState<String>,
    daysMask: MutableIntState,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "按自己的节奏",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f),
        )
        HelpButton("每日与每周计划", "每日计划在选中的日期分别完成，例如每天发 2 篇视频。周计划在周一到周日累计，例如每周发 1 篇小红书；每日贡献分别保留，新的一周从 0 开始。周计划可在一周内任意一天打卡。")
    }
    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        HabitEditorCycleSegments(cycle)
    }
    Row(
        Modifier.fillMaxWidth().padding(top = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The label follows the cycle, so switching to "weekly" renames the field at once while
        // the target text stays as typed.
        HabitNumberField(
            target.value,
            { target.value = it },
            if (cycle.value == "weekly") "每周目标" else "每天目标",
            Modifier.weight(1f),
            4,
        )
        // Every edit keeps only the first 8 characters, so pasting a 10-character unit stores just
        // the first eight.
        OutlinedTextField(unit.value, { unit.value = it.take(8) }, Modifier.weight(1f), label = { Text("单位") }, singleLine = true)
    }
    // The chips sit in a horizontally scrolling row so they can be wider than the screen without
    // wrapping.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A chip shows as selected only when its value equals period.value; if no entry matches,
        // none is highlighted.
        for ((value, label) in periods) {
            FilterChip(
                period.value == value,
                { period.value = value },
                label = { HabitEditorPeriodChipLabel(label) },
            )
        }
    }
    // The picker shows only for exactly "daily"; hiding it leaves daysMask untouched, so an
    // earlier choice survives switching back.
    if (cycle.value == "daily") {
        Text("重复日期", style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 10.dp, bottom = 8.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // 每一位对应一天，周一为最低位
            for ((i, wd) in listOf("一", "二", "三", "四", "五", "六", "日").withIndex()) {
                // For example, a mask of 0b0000101 with i = 2 gives 4, which is non-zero, so the
                // third day is on.
                val on = (daysMask.intValue and (1 shl i)) != 0
                // A click XORs only this day's bit; the semantics text reports the on or off
                // state, which otherwise shows only as a background colour.
                Box(
                    Modifier
                        .weight(1f)
                        .heightIn(min = 42.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .background(if (on) MaterialTheme.colorScheme.primaryContainer else Paper)
                        .clickable { daysMask.intValue = daysMask.intValue xor (1 shl i) }
                        .semantics {
                            contentDescription = "星期$wd ${if (on) "已选择" else "未选择"}"
                        },
                    contentAlignment = Alignment.Center,
                ) { Text(wd) }
            }
        }
        Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The presets replace the whole mask rather than merging with it: 0b1111111 sets all
            // seven bits.
            TextButton(onClick = { daysMask.intValue = 0b1111111 }) { Text("每天") }
            // Sets bits 0 to 4, the first five labels.
            TextButton(onClick = { daysMask.intValue = 0b0011111 }) { Text("工作日") }
            // Sets bits 5 and 6, the last two labels.
            TextButton(onClick = { daysMask.intValue = 0b1100000 }) { Text("周末") }
        }
    }
}

/** The two rhythms of a habit: "daily" goals count per day, "weekly" ones add up from Monday to Sunday. */
@Composable
internal fun SingleChoiceSegmentedButtonRowScope.HabitEditorCycleSegments(cycle: MutableState<String>) {
    // itemShape gets each index and a count of 2, which rounds only the outer corners; adding an
    // option means changing that count.
    listOf("daily" to "每日计划", "weekly" to "每周累计").forEachIndexed { index, (value, label) ->
        SegmentedButton(cycle.value == value, { cycle.value = value }, SegmentedButtonDefaults.itemShape(index, 2)) { Text(label) }
    }
}

@Composable
internal fun HabitEditorPeriodChipLabel(label: String) {
    Text(label)
}
