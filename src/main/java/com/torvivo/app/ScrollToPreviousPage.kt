/*
 * Animates the pager one page back from its current page.
 */
package com.torvivo.app

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollToPreviousPage(
    pager: PagerState,
) {
    pager.animateScrollToPage(pager.currentPage - 1)
}
