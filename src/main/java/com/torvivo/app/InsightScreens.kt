package com.torvivo.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

private const val AI_HELP = "每天早晨七点后可回顾昨天；周一可回顾上周，不额外发送系统通知。\n\n数字由服务端按已同步记录计算。完整完成率与阶段进度分别统计；缺少覆盖记录或时区不一致的日期标为未知，不视为失败。连续记录仅沿可核对的计划日计算，休息日跳过。周计划按周结算，本版暂不生成周计划调整建议。\n\nAI 观察不等于确定原因。回顾不分析随记、照片或位置，也不会自动修改目标。调整前会展示数量、星期、生效日及努力值；确认后次日生效，历史和今天保持原规则。\n\n记录不足时先积累。一般至少七个可分析计划日才提出数量建议；同一目标一周最多主动提出一次。暂不调整后暂停一周，不再推荐可在设置中恢复。\n\n未配置模型或请求失败时，展示基于记录的回顾。补同步后旧回顾会标记依据已变化，可刷新读取新结果。"

private fun insightError(error: Exception): String {
    // Cancellation is rethrown so a cancelled coroutine stops instead of showing up as an error
    // message.
    if (error is CancellationException) throw error
    return error.message ?: "暂时无法读取回顾"
}

/**
 * Index 0 is blank, so days 1 to 7 map to Monday through Sunday.
 */
private fun dayNames(days: JSONArray): String = "周" + jsonDays(days).sorted().joinToString("、") { listOf("", "一", "二", "三", "四", "五", "六", "日")[it] }

private fun percentage(row: JSONObject, key: String): String =
    if (row.isNull(key) || !row.has(key)) "暂无"
    else row.optDouble(key).let { if (it % 1.0 == 0.0) "${it.toInt()}%" else "$it%" }

private fun completionPercentage(row: JSONObject): String {
    val planned = row.optInt("planned")
    return if (planned <= 0) "暂无"
    else percentage(JSONObject().put("rate", (row.optInt("completed") * 1000.0 / planned).roundToInt() / 10.0), "rate")
}

/**
 * A bad instant or zone id shows the not-yet-synced text.
 */
private fun timestamp(value: String, zone: String): String = runCatching {
    Instant.parse(value).atZone(ZoneId.of(zone)).format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))
}.getOrElse { "尚未同步" }

@Composable
private fun InsightHeader(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onBack) {}
        Text(title, Modifier.weight(1f), fontSize = 21.sp, fontWeight = FontWeight.Bold)
        actions()
        HelpButton("回顾与建议", AI_HELP)
    }
}
