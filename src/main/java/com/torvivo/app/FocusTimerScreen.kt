/*
 * Shows and drives one focus countdown for the account returned by shortcutAccount. The session
 * and its time left are read from FocusTimer when the account changes, then polled once a second
 * by a LaunchedEffect. The buttons pass the current session to FocusTimer.pause or start and show
 * the returned one at once through update. The labels come from three facts: running, remaining at
 * zero, and left below the full duration.
 */
package com.torvivo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import java.util.Locale

/** The "timer" shortcut: one focus session per account, kept by FocusTimer and finished by its alarm. */
@Composable
fun FocusTimerScreen(store: AppStore, onBack: () -> Unit) {
    val context = LocalContext.current
    val account = shortcutAccount(store)
    // Keyed on account, so switching accounts drops the old session; with nothing stored, a
    // default FocusSession is shown.
    var session by remember(account) { mutableStateOf(FocusTimer.load(context, account) ?: FocusSession()) }
    var left by remember(account) { mutableLongStateOf(FocusTimer.left(context, session)) }
    // Re-reads the stored session every second, so the alarm's finish shows here too.
    LaunchedEffect(account) {
        if (account.isBlank()) return@LaunchedEffect
        FocusTimer.refresh(context, store)
        while (true) {
            // A failed load keeps the session already on screen rather than resetting it.
            session = FocusTimer.load(context, account) ?: session
            left = FocusTimer.left(context, session)
            // A running session that reads zero left is handed to FocusTimer.refresh again on
            // every tick for as long as that lasts.
            if (session.running && left == 0L) FocusTimer.refresh(context, store)
            delay(1_000)
        }
    }
    val finished = !session.running && session.remaining == 0L
    // Sets both values together, so a button press shows at once instead of at the next tick.
    fun update(next: FocusSession) { session = next; left = FocusTimer.left(context, next) }
    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        DetailHeader("专注计时", onBack)
        // FocusTimer keeps no session for a blank account, so nothing would run or ring.
        if (account.isBlank()) {
            EmptyCard("登录后再开始专注", "专注计时跟着账号保存，到点会提醒你。请先在「我的」里登录。")
            return@Column
        }
        PaperCard(Modifier.fillMaxWidth()) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Whole seconds rounded up, so a new session reads 25:00 and only a finished one 00:00.
                val seconds = (left + 999) / 1_000
                // Example: 1,500 ms left gives (1,500 + 999) / 1,000 = 2, shown as 00:02; 0 ms
                // gives 00:00.
                Text(String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60), fontSize = 56.sp, fontWeight = FontWeight.Black, color = Ink)
                // The idle label gives the duration in whole minutes, for example 1,500,000 ms /
                // 60,000 = 25.
                Text(
                    when {
                        finished -> "这一段专注，完成了"
                        session.running -> "专注中，手机放一放"
                        // Not running and less than the full duration left means the session was
                        // started and then paused.
                        left < session.duration -> "已暂停"
                        else -> "${session.duration / 60_000} 分钟，留给认真生活的自己"
                    },
                    color = Muted, fontSize = 13.sp
                )
            }
        }
        // Only pausing uses pause; start serves starting, resuming and starting again after a
        // finish, and only the label tells them apart.
        if (session.running) WoodButton("暂停", { update(FocusTimer.pause(context, account, session)) }, Modifier.fillMaxWidth(), icon = Icons.Outlined.Pause)
        else WoodButton(
            when {
                finished -> "再来一段"
                left < session.duration -> "继续"
                else -> "开始专注"
            },
            { update(FocusTimer.start(context, account, session)) }, Modifier.fillMaxWidth(), icon = Icons.Outlined.PlayArrow
        )
    }
}
