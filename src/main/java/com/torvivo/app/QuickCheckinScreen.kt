package com.torvivo.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 快速打卡（桌面小组件与长按图标的入口）：今天的小目标，点一下记一次。 */
@Composable
fun QuickCheckinScreen(store: AppStore, onBack: () -> Unit) {
    val habits = store.scheduledHabits()
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        DetailHeader("快速打卡", onBack)
        if (habits.isEmpty()) EmptyCard("今天没有要打卡的小目标", "回到首页，种下一个小目标吧。")
        habits.forEach { habit ->
            val count = store.progressCount(habit.id)
            val target = store.targetFor(habit.id)
            val done = store.isCompleted(habit.id)
            // One tap is one step; a finished goal takes no more taps, as on the widget.
            PaperCard(Modifier.fillMaxWidth().clickable(enabled = !done) { store.incrementHabit(habit.id, 1) }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    HabitGlyph(habit.icon, habit.color, 40)
                    Column(Modifier.weight(1f).padding(start = 12.dp)) {
                        Text(habit.title, fontWeight = FontWeight.Bold)
                        Text("${if (habit.cycle == "weekly") "本周 " else ""}$count/$target ${habit.unit}", color = Muted, fontSize = 12.sp)
                    }
                    Text(if (done) "✓" else "+1", color = LocalGarden.current.green, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
