/*
 * Draws the icon, gap and text for a member card's garden entry inside a row. The text depends on
 * whether the card's member is the viewer: it shows the first label when member.id equals ownId,
 * and the second label otherwise.
 */
package com.torvivo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocalFlorist
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class MemberCardGardenLabel(
    private val member: TeamMember,
    private val ownId: String
) {
    @Composable
    operator fun invoke(
        scope: RowScope
    ) {
        Icon(Icons.Outlined.LocalFlorist, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(if (member.id == ownId) "我的花园" else "去花园串门")
    }
}
