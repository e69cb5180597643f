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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Renders the team goal editor inside a column. All editable values live in caller-owned state, so
 * edits are written straight back to the caller.
 */
private class TeamGoalEditorContent(
    private val cycle: MutableState<String>,
    private val busy: Boolean,
    private val target: MutableState<String>,
    private val unit: MutableState<String>,
    private val period: MutableState<String>,
    private val daysMask: MutableIntState,
) : @Composable ColumnScope.() -> Unit {

    @Composable
    override fun ColumnScope.invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("按自己的节奏", Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            HelpButton("每日与每周计划", "每日目标在选中的日期分别完成；每周目标从周一到周日累计，周一重新开始。")
        }
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth().padding(top = 10.dp)) {
            TeamGoalCycleSegments(cycle)
        }
        Row(
            Modifier.fillMaxWidth().padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Target is kept as text. Only digits survive, capped at 7, so pasting "1,200" yields
            // "1200", the largest value is 9,999,999 (fits in an Int), and an empty field stays
            // empty.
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
            // Unit text is capped at 8 characters.
            OutlinedTextField(unit.value, { unit.value = it.take(8) }, Modifier.weight(1f), label = { TeamGoalUnitLabel() }, enabled = !busy, singleLine = true)
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Tapping a chip always sets its value, so tapping the selected chip keeps it
            // selected. If period holds a value not in periods, no chip shows as selected.
            periods.forEach { (value, label) -> FilterChip(period.value == value, { period.value = value }, { TeamGoalPeriodLabel(label) }) }
        }
        // The weekday picker shows only for the daily cycle. daysMask is left untouched when
        // switching cycles, so switching back restores the previous selection.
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
                    // Tapping flips only bit i. For example, mask 3 (Mon, Tue) becomes 7 after
                    // tapping Wed (i = 2). Clearing every day leaves 0.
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
