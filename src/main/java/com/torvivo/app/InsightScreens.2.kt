package com.torvivo.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlinx.coroutines.launch

// AI home strip: a recap row that loads the daily insight and shows its headline or a fallback.
@Composable
fun AiHomeStrip(store: AppStore, today: LocalDate, open: () -> Unit) {
    val scope = rememberCoroutineScope()
    var error by remember { mutableStateOf<String?>(null) }
    // Declared before the early return, so the load still runs while the strip is hidden for the
    // day, and it reruns when the user, the AI flag or the day changes.
    LaunchedEffect(store.onlineUserId, store.aiSettings.enabled, today) {
        if (store.aiSettings.enabled) {
            try {
                store.loadInsight("daily")
            } catch (exception: Exception) {
                // A later successful load does not reset this; only a successful refresh clears
                // it.
                error = insightError(exception)
            }
        }
    }
    // Hidden when AI is off or the user dismissed the strip for the current server day
    if (!store.aiSettings.enabled || store.aiSettings.homeHiddenDate == store.aiSettings.serverDate) return
    Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Outlined.AutoAwesome, null, tint = LocalGarden.current.green)
        Column(Modifier.weight(1f).clickable(onClick = open).padding(horizontal = 12.dp)) {
            Text("昨日回顾", fontWeight = FontWeight.Bold, fontSize = 14.sp)
            // A loaded headline wins even if an error is set; the error only chooses which
            // fallback text shows.
            Text(
                store.aiDaily?.optJSONObject("narrative")?.optString("headline")
                    ?: if (error == null) "回头看看走过的一小步" else "回顾暂时无法读取",
                color = Muted,
                fontSize = 12.sp
            )
        }
        IconButton(onClick = open) { Icon(Icons.Outlined.AutoAwesome, "查看") }
        IconButton(onClick = {
            scope.launch {
                try {
                    // Streamed chunks are ignored here.
                    store.streamInsight("daily", force = true) { }
                    error = null
                } catch (exception: Exception) { error = insightError(exception) }
            }
        }) { Icon(Icons.Outlined.Refresh, "重新生成") }
    }
}
