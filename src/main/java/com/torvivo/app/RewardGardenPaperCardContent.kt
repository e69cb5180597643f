/*
 * Renders the body of one reward card: icon, title and cost, edit and delete buttons, an optional
 * description, progress toward the cost, a hint and a redeem button. The card never changes the
 * store itself. Each button only writes into MutableState holders passed in by the caller, so the
 * caller decides what happens next. Progress, the hint and whether redeem is enabled are all read
 * from store.effortBalance when the card composes.
 */
package com.torvivo.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Redeem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.RewardGardenPaperCardContent(
    reward: Reward,
    store: AppStore,
    editingId: MutableState<String?>,
    editor: MutableState<Boolean>,
    deleting: MutableState<Reward?>,
    error: MutableState<String?>,
    redeem: MutableState<Reward?>
) {
        Row(verticalAlignment = Alignment.CenterVertically) {
        HabitGlyph(reward.icon, 1, 46)
        Column(
            Modifier.weight(1f).padding(horizontal=10.dp)
        ) {
        Text(reward.title, fontWeight=FontWeight.Bold, fontSize=15.sp, maxLines=2, overflow=TextOverflow.Ellipsis)
        Text("${reward.cost} 努力值", color=LocalGarden.current.green, fontSize=12.sp, modifier=Modifier.padding(top=4.dp))
    }
        // Editing takes two writes: it records this reward's id in editingId and sets the editor
        // flag.
        IconButton(
            onClick={ editingId.value=reward.id; editor.value=true },
            modifier=Modifier.size(36.dp)
        ) {
            Icon(Icons.Outlined.Edit,"Edit Reward")
        }
        // Deletion is only requested here, by handing the whole reward to the caller through
        // deleting.
        IconButton(
            onClick={ deleting.value=reward },
            modifier=Modifier.size(36.dp)
        ) {
            Icon(Icons.Outlined.DeleteOutline,"Delete Reward")
        }
    }
        if(reward.description.isNotBlank()) {
            Text(reward.description, color=Muted, fontSize=12.sp, modifier=Modifier.padding(top=10.dp))
        }
        // Share of the cost already covered by the balance; a cost below 1 counts as 1.
        LinearProgressIndicator(
            progress={ (store.effortBalance.toFloat() / reward.cost.coerceAtLeast(1)).coerceIn(0f,1f) },
            modifier=Modifier.fillMaxWidth().padding(top=14.dp)
        )
        // For example, a balance of 30 and a cost of 50 gives "还差 20 努力值". The subtraction runs in
        // Long and is clamped at zero.
        Text(
            text=if(store.effortBalance >= reward.cost) "已经够啦，去享受吧" else "还差 ${(reward.cost.toLong()-store.effortBalance).coerceAtLeast(0L)} 努力值",
            color=Muted,
            fontSize=11.sp,
            modifier=Modifier.padding(top=7.dp)
        )
        // The button is enabled by the same balance check as the hint above. A click clears any
        // earlier error before the reward is put in redeem.
        WoodButton(
            text="兑换这份奖励",
            onClick={ error.value=null; redeem.value=reward },
            modifier=Modifier.fillMaxWidth().padding(top=12.dp),
            enabled=store.effortBalance >= reward.cost,
            icon=Icons.Outlined.Redeem
        )
}
