/*
 * Draws the reward and penalty section of a habit form: a header with settlement help text, two
 * number fields side by side and a range note. The cycle, reward and penalty values are
 * caller-owned MutableState, and the two fields write back through remembered lambdas.
 */
package com.torvivo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.RewardPenaltyRows(
    existing: Boolean,
    cycle: MutableState<String>,
    reward: MutableState<String>,
    penalty: MutableState<String>
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text("努力值约定", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
        HelpButton(
            "努力值怎样结算",
            "${if (cycle.value == "weekly") "每周完成一部分会按比例获得努力值，同一周奖励只获得一次。周日结束仍未完成才扣除一次；设置了更早的结束日期，则在该日结束后结算。" else "完成一部分会按比例获得努力值；未完成的扣除会在跨天后结算。"}设为 0 就不扣分。${if (existing) "\n\n修改后，仅今天的贡献按新约定重算，差额写入明细。过去日期保留当时的约定，周奖励受本周已获得的努力值限制。" else ""}"
        )
    }
    Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Giving both fields weight 1f splits the row's width evenly between them.
        HabitNumberField(reward.value, remember(reward) { { reward.value = it } }, "完成获得", Modifier.weight(1f), 5)
        HabitNumberField(penalty.value, remember(penalty) { { penalty.value = it } }, "未完成扣除", Modifier.weight(1f), 5)
    }
    // This note only states the allowed range; this function applies no bound to the typed values
    // itself.
    Text("每项 0–10000", color = Muted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 8.dp))
}
