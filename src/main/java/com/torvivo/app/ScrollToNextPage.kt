/*
 * Animates the pager one page forward from its current page.
 */
package com.torvivo.app

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollToNextPage(
    pager: PagerState,
) {
    pager.animateScrollToPage(pager.currentPage + 1)
}
