package com.torvivo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Draws one suggestion card: its title with a menu while still proposed, the rationale,
// the change summary and the actions or state line for its status.
@Composable
private fun SuggestionItem(item: JSONObject, busy: Boolean, onPreview: () -> Unit, onLater: () -> Unit, onNever: () -> Unit, onCancel: () -> Unit) {
    val menuOpen = remember { mutableStateOf(false) }
    PaperCard(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(item.optString("habitTitle"), Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.Bold)
            if (item.optString("status") == "proposed") Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { menuOpen.value = true }) { Icon(Icons.Filled.MoreVert, "更多") }
                DropdownMenu(menuOpen.value, { menuOpen.value = false }) {
                    DropdownMenuItem(text = { Text("不再建议这个目标") }, onClick = { menuOpen.value = false; onNever() }, enabled = !busy)
                }
            }
        }
        Text(item.optString("rationale"), Modifier.padding(vertical = 10.dp), fontSize = 14.sp, lineHeight = 23.sp)
        val from = item.getJSONObject("from"); val to = item.getJSONObject("to")
        val change = if (item.optString("type") == "target") "${from.optInt("target")} → ${to.optInt("target")} ${from.optString("unit")}" else "${dayNames(from.optJSONArray("days"))} → ${dayNames(to.optJSONArray("days"))}"
        Text(change, color = LocalGarden.current.green, fontWeight = FontWeight.Bold)
        when (item.optString("status")) {
            "proposed" -> Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = onLater, enabled = !busy) { Text("以后再说", maxLines = 1) }
                Button(onClick = onPreview, Modifier.weight(1f), enabled = !busy) { Text("查看影响", maxLines = 1) }
            }
            "scheduled" -> {
                Text("已确认 · ${item.optString("effectiveDate")} 生效", Modifier.padding(top = 10.dp), fontSize = 12.sp)
                TextButton(onCancel, enabled = !busy) { Text("取消") }
            }
            else -> Text(when (item.optString("status")) {
                "active" -> "调整已生效"
                "declined" -> "暂不调整，先保持原来的节奏"
                "cancelled" -> "已取消"
                "muted" -> "已关闭这个目标的主动建议"
                "superseded" -> "已由后续手动编辑替代"
                else -> "依据或目标已变化，请读取新的回顾"
            }, Modifier.padding(top = 10.dp), color = Muted, fontSize = 12.sp)
        }
    }
}
