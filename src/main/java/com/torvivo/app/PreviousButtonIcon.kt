/*
 * Draws the back chevron for the photo pager, tinted by whether an earlier photo exists.
 */
package com.torvivo.app

import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
private fun PreviousButtonIcon(
    pager: PagerState,
) {
    // Page 0 has nothing before it, so it shows Muted; every later page shows white.
    Icon(
        Icons.Outlined.ChevronLeft,
        "上一张照片",
        tint = if (pager.currentPage > 0) Color.White else Muted,
    )
}
