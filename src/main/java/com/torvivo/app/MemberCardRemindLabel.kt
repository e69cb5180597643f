/*
 * Draws the icon, gap and text for a member card's remind entry inside a row. The reminded flag
 * passed at construction picks both the icon and the label together.
 */
package com.torvivo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Done
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class MemberCardRemindLabel(private val reminded: Boolean) {
    @Composable
    operator fun invoke(
        scope: RowScope
    ) {
        // When reminded is true, a check icon and the already-reminded text go together. When it
        // is false, the notification icon pairs with the prompt to remind.
        Icon(if (reminded) Icons.Outlined.Done else Icons.Outlined.NotificationsActive, null, Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text(if (reminded) "今天已提醒" else "轻轻提醒一下")
    }
}
