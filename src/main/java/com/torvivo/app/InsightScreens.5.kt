package com.torvivo.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
private fun InsightHistoryScreen(
    store: AppStore,
    onBack: () -> Unit,
    onOpen: (String, String) -> Unit
) {
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // 0 = reviews, 1 = suggestions
    var filter by rememberSaveable { mutableIntStateOf(0) }
    // Reruns the fetch whenever the online user id changes. data and error are plain remember
    // state, so after recreation the screen reloads while the chosen tab survives.
    LaunchedEffect(store.onlineUserId) {
        try {
            data = store.insightHistory()
        } catch (e: Exception) {
            error = insightError(e)
        }
    }
    BackHandler(onBack = onBack)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Paper)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        InsightHeader(title = "回顾与建议历史", onBack = onBack)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            FilterChip(selected = filter == 0, onClick = { filter = 0 }, label = { Text("回顾") })
            FilterChip(selected = filter == 1, onClick = { filter = 1 }, label = { Text("习惯建议") })
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The bar shows only while neither a result nor an error has arrived. A failed load hides
        // it.
        if (data == null && error == null) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Picks the array for the selected chip. data is still null while loading.
        val items = data?.optJSONArray(if (filter == 0) "reviews" else "suggestions").jsonRows()
        // The empty message waits for a successful load, so it never flashes during loading or
        // after an error. Both tabs use the same text.
        if (data != null && items.isEmpty()) LeafEmpty("还没有留下回顾", "")
        items.forEach { item ->
            if (filter == 0) {
                // Review rows must carry "id" and "kind". getString throws on a missing key when
                // the row is tapped.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onOpen(item.getString("id"), item.getString("kind")) }
                        .padding(vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(7.dp)
                ) {
                    Text(item.optString("headline"), fontWeight = FontWeight.Bold)
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "${item.optString("end")} · ${if (item.optString("kind") == "weekly") "周回顾" else "日回顾"}",
                            color = Muted,
                            fontSize = 12.sp,
                            modifier = Modifier.weight(1f)
                        )
                        Icon(
                            Icons.Outlined.ChevronRight,
                            contentDescription = "查看回顾",
                            tint = Muted,
                            modifier = Modifier.size(20.dp)
                        )
                    }
                    HorizontalDivider(color = Ink.copy(alpha = 0.15f))
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(item.optString("habitTitle"), fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        // org.json's optString turns a JSON null into the text "null". Both that
                        // and blank are rejected, so the arrow appears only for a real review id.
                        item.optString("reviewId")
                            .takeIf { it.isNotBlank() && it != "null" }
                            ?.let { reviewId ->
                                IconButton(onClick = {
                                    onOpen(
                                        reviewId,
                                        item.optString("reviewKind", "daily")
                                    )
                                }) {
                                    Icon(Icons.AutoMirrored.Outlined.ArrowForward, contentDescription = "查看触发回顾")
                                }
                            }
                    }
                    Text(item.optString("rationale"), fontSize = 13.sp, lineHeight = 22.sp)
                    // Any unrecognised or missing status falls through to the expired label.
                    val status = when (item.optString("status")) {
                        "proposed" -> "待决定"
                        "active" -> "已生效"
                        "scheduled" -> "${item.optString("effectiveDate")} 生效"
                        "superseded" -> "后续编辑已替代"
                        "muted" -> "不再推荐"
                        "cancelled" -> "已取消"
                        "declined" -> "暂不调整"
                        else -> "已过期"
                    }
                    Text(
                        "${item.optString("createdDate")} · $status",
                        color = Muted,
                        fontSize = 12.sp
                    )
                    HorizontalDivider(color = Ink.copy(alpha = 0.15f))
                }
            }
        }
    }
}
