/*
 * Draws the home screen's bottom navigation bar, with one item per label, inside a bordered
 * surface rounded only at the top. The current tab is read from and written to state holders
 * passed in by the caller, so the bar keeps no state of its own. A tap sets the chosen tab index
 * and raises a visit counter. It also clears the review, shortcut, editor and rewards sub-page
 * states, so the caller sees the tab change and the sub-page reset through the same shared states.
 */
package com.torvivo.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Labels and icons are matched by position. The icons list needs at least as many entries as the
 * labels list, or icons[index] throws for the extra labels.
 */
internal class HomeShellBottomBar(
    private val labels: List<String>,
    private val tabState: MutableIntState,
    private val tabVisitState: MutableIntState,
    private val habitReviewState: MutableState<String?>,
    private val shortcutPageState: MutableState<String?>,
    private val editorState: MutableState<Boolean>,
    private val rewardsState: MutableState<Boolean>,
    private val icons: List<ImageVector>,
) {
    @Composable
    operator fun invoke() {
        Surface(
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 0.dp,
            shadowElevation = 6.dp,
            border = BorderStroke(1.5.dp, Color(0xFFB4A184)),
        ) {
            // A transparent container and zero tonal elevation let the enclosing Surface's color,
            // rounded shape and border show through instead of the bar's own background.
            NavigationBar(
                containerColor = Color.Transparent,
                tonalElevation = 0.dp,
            ) {
                // The visit counter grows on every tap, including a tap on the tab that is already
                // selected. For example, tapping tab 1 twice leaves tabState at 1 but raises
                // tabVisitState by 2. The selected item's label is also drawn bold.
                labels.forEachIndexed { index, label ->
                    NavigationBarItem(
                        selected = tabState.intValue == index,
                        onClick = {
                            // Switching tabs closes any open sub-page
                            tabState.intValue = index
                            tabVisitState.intValue = tabVisitState.intValue + 1
                            habitReviewState.value = null
                            shortcutPageState.value = null
                            editorState.value = false
                            rewardsState.value = false
                        },
                        icon = {
                            Icon(
                                icons[index],
                                contentDescription = null,
                                modifier = Modifier.size(24.dp),
                            )
                        },
                        label = {
                            Text(
                                text = label,
                                fontSize = 11.sp,
                                fontWeight = if (tabState.intValue == index) FontWeight.Bold else FontWeight.Normal,
                            )
                        },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = Ink,
                            indicatorColor = LocalGarden.current.light,
                            unselectedIconColor = Muted,
                        ),
                    )
                }
            }
        }
    }
}
