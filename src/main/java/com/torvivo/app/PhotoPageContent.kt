/*
 * Renders one pager page by passing its image reference to ZoomablePhoto, together with whether it
 * is the current page and a callback that writes the shared zoom flag.
 */
package com.torvivo.app

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
private fun PagerScope.PhotoPageContent(
    images: List<String>,
    pager: PagerState,
    zoomed: MutableState<Boolean>,
    index: Int,
) {
    // The remembered lambda keeps one callback instance across recompositions, bound to the zoomed
    // state from the first composition.
    ZoomablePhoto(
        images[index],
        index == pager.currentPage,
        remember { { value: Boolean -> zoomed.value = value } },
    )
}
