/*
 * Renders one lazy-list row for the effort event at a given index of the list passed in at
 * construction. The sign of the event's delta picks both the icon and the colour. The middle
 * column shows the title, then a line built from the kind label, display time and balance. The
 * signed amount sits at the right, and a divider follows each row.
 */
package com.torvivo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class EffortItemContent(
  private val items: List<EffortEvent>,
) {
  @Composable
  fun invoke(scope: LazyItemScope, index: Int) {
    // The index must lie within items; an out-of-range index throws instead of drawing an empty
    // row.
    val item = items[index]
    // A delta of zero counts as a gain here, so it gets the garden green and the add icon,
    // matching the same >= 0 check on the icon.
    val amountColor = if (item.delta >= 0) LocalGarden.current.green else Coral
    Row(
       modifier = Modifier.fillMaxWidth().padding(vertical = 9.dp), 
       horizontalArrangement = Arrangement.Start, 
       verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
           imageVector = if (item.delta >= 0) Icons.Outlined.AddCircleOutline else Icons.Outlined.RemoveCircleOutline, 
           contentDescription = null, 
           tint = amountColor
        )
        // weight(1f) gives the text column all width left after the icon and amount, so the amount
        // stays pushed to the row's end.
        Column(
           modifier = Modifier.weight(1f).padding(horizontal = 12.dp), 
           verticalArrangement = Arrangement.Top, 
           horizontalAlignment = Alignment.Start
        ) {
            Text(
               text = item.title, 
               fontSize = 14.sp, 
               fontWeight = FontWeight.Medium
            )
            Text(
               modifier = Modifier.padding(top = 5.dp), 
               text = "${effortEventLabel(item.kind)} · ${displayTime(item.timestamp)} · 结余 ${item.balance}", 
               color = Muted, 
               fontSize = 11.sp
            )
        }
        // Only positive values get an explicit plus, because negatives already carry their minus
        // in the number's own text: 5 shows +5, -3 shows -3, and 0 shows 0 with no sign.
        Text(
           text = "${if (item.delta > 0) "+" else ""}${item.delta}", 
           color = amountColor, 
           fontSize = 17.sp, 
           fontWeight = FontWeight.Bold
        )
    }
    HorizontalDivider(color = Ink.copy(alpha = 0.12f))
  }
}
