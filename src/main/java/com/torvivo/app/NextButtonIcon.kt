/*
 * Draws the forward chevron for the photo pager, which is white only while a later photo exists.
 */
package com.torvivo.app

import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
private fun NextButtonIcon(
    pager: PagerState,
    images: List<String>,
) {
    // With three images, pages 0 and 1 are white and page 2 (lastIndex) is Muted; an empty list
    // gives lastIndex -1, so it is always Muted.
    Icon(
        Icons.Outlined.ChevronRight,
        "下一张照片",
        tint = if (pager.currentPage < images.lastIndex) Color.White else Muted,
    )
}
