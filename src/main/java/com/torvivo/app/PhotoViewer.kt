/*
 * Shows a list of image references in a full-screen dialog where a pager holds one page per
 * reference, and each page loads its bitmap off the main thread and supports pinch, pan,
 * double-tap and button zoom. PhotoViewer owns the pager and a zoom flag that only the active page
 * updates through onZoom. Swiping between pages is turned off while that page is zoomed, so drags
 * pan the image instead. Every offset computed from a gesture, animation or resize goes through
 * boundedPhotoOffset. The dialog height follows the window's visible display frame through a
 * global layout listener.
 */
package com.torvivo.app

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Clamps the pan offset so the scaled, fit-to-viewport image never leaves a gap at its edges.
fun boundedPhotoOffset(offset: Offset, scale: Float, viewport: IntSize, image: IntSize): Offset {
    // Returns zero before layout or before the bitmap loads, when a size is still zero, which also
    // avoids dividing by a zero image dimension.
    if (viewport.width == 0 || viewport.height == 0 || image.width == 0 || image.height == 0) return Offset.Zero
    // Matches ContentScale.Fit: for a 1000x2000 viewport and a 4000x3000 image, fit is min(0.25,
    // 0.667) = 0.25, so the image is drawn at 1000x750.
    val fit = minOf(viewport.width.toFloat() / image.width, viewport.height.toFloat() / image.height)
    // The offset is measured from the centred position, so each side may move half the overflow.
    // At scale 2 that image is 2000x1500, giving maxX = 500 and maxY = 0 because 1500 < 2000.
    val maxX = ((image.width * fit * scale - viewport.width) / 2f).coerceAtLeast(0f)
    val maxY = ((image.height * fit * scale - viewport.height) / 2f).coerceAtLeast(0f)
    return Offset(offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY))
}

@Composable
fun PhotoViewer(
    images: List<String>,
    initialIndex: Int,
    onDismiss: () -> Unit
) {
    // An empty list shows nothing; coerceIn below would also throw on the empty range
    // images.indices.
    if (images.isEmpty()) return
    val view = LocalView.current
    val density = LocalDensity.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Read synchronously so the first frame already has a height; keyed on the view so a new view
    // gets a fresh value.
    val windowHeight = remember(view) { mutableIntStateOf(view.visibleHeight()) }
    DisposableEffect(view) {
        // Fires on each layout pass of the view tree, for example when the visible frame shrinks
        // or grows.
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            windowHeight.intValue = view.visibleHeight()
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        // Removing the listener on dispose keeps it from outliving the dialog.
        onDispose { view.viewTreeObserver.removeOnGlobalLayoutListener(listener) }
    }
    // Hides the soft keyboard once, when the viewer first composes.
    LaunchedEffect(Unit) { keyboardController?.hide() }
    // An out-of-range start index is clamped, so 7 with three images opens page index 2.
    val pagerState = rememberPagerState(
        initialPage = initialIndex.coerceIn(images.indices),
        pageCount = { images.size }
    )
    val coroutineScope = rememberCoroutineScope()
    // Only the active page calls onZoom, so this flag describes the page currently shown.
    var currentZoomed by remember { mutableStateOf(false) }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = true
        )
    ) {
        // The pixel height is converted to dp and applied explicitly, so the content fills only
        // the visible part of the window.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(with(density) { windowHeight.intValue.toDp() })
                .background(Color(0xFF191C19))
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, "关闭") }
                Text(
                    "${pagerState.currentPage + 1} / ${images.size}",
                    color = Color.White,
                    modifier = Modifier.weight(1f)
                )
                // The buttons are disabled at the first and last page, so the requested page index
                // stays in range.
                IconButton(
                    onClick = { coroutineScope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) } },
                    enabled = pagerState.currentPage > 0
                ) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "上一张") }
                IconButton(
                    onClick = { coroutineScope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) } },
                    enabled = pagerState.currentPage < images.lastIndex
                ) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "下一张") }
            }
            // Pages are keyed by their reference string, so each reference is expected to appear
            // only once in images.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxWidth().weight(1f),
                userScrollEnabled = !currentZoomed,
                key = { images[it] }
            ) { page ->
                ZoomablePhoto(
                    reference = images[page],
                    active = pagerState.currentPage == page,
                    onZoom = { currentZoomed = it }
                )
            }
        }
    }
}

/**
 * Reads the window's visible display frame and never returns less than 1, so the height passed to
 * the Column is never zero.
 */
private fun View.visibleHeight(): Int {
    val rect = Rect()
    getWindowVisibleDisplayFrame(rect)
    return rect.height().coerceAtLeast(1)
}

/**
 * Loads one bitmap through the app store on the IO dispatcher and shows it fitted to the box.
 * Scale (1 to 5) and a centre-relative offset are applied through a graphics layer. Pinch,
 * one-finger pan while zoomed, double tap and the zoom buttons all update the same scale and
 * offset states. A load failure shows a message and a retry button.
 */
@Composable
internal fun ZoomablePhoto(reference: String, active: Boolean, onZoom: (Boolean) -> Unit) {
    val store = LocalAppStore.current
    val scope = rememberCoroutineScope()
    // Keyed on the reference and the online user, so either change clears the bitmap and shows the
    // spinner until the new load finishes.
    val bitmapState = remember(reference, store?.onlineUserId) { mutableStateOf<ImageBitmap?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val retry = remember { mutableIntStateOf(0) }
    // Keyed on the reference, so a new image always starts at 1x and centred.
    val scale = remember(reference) { mutableFloatStateOf(1f) }
    val offset = remember(reference) { mutableStateOf(Offset.Zero) }
    val viewport = remember { mutableStateOf(IntSize.Zero) }
    // Holds the running zoom animation so that a new gesture, a new target or leaving the page can
    // cancel it.
    val animationJob = remember { mutableStateOf<Job?>(null) }
    val bitmap = bitmapState.value
    val imageSize = bitmap?.let { IntSize(it.width, it.height) } ?: IntSize.Zero

    // Reruns when the reference or user changes, or when retry is incremented. Any earlier load
    // still running is cancelled first.
    LaunchedEffect(reference, store?.onlineUserId, retry.intValue) {
        errorState.value = null
        try {
            // A null store throws IllegalStateException here, which the catch below turns into the
            // error message.
            val loader = checkNotNull(store) { "请先登录" }
            bitmapState.value = withContext(Dispatchers.IO) { loadIconBitmap(loader, reference) }
        } catch (cause: Exception) {
            // Cancellation is rethrown so that an effect cancelled by a key change is not shown as
            // a load failure.
            if (cause is CancellationException) throw cause
            errorState.value = "照片暂时无法加载"
        }
    }
    // The 1.01 threshold means a scale that is almost back to 1 still counts as not zoomed.
    LaunchedEffect(active, scale.floatValue) { if (active) onZoom(scale.floatValue > 1.01f) }
    // Leaving the page resets zoom, so swiping back shows the image at 1x.
    LaunchedEffect(active) {
        if (!active) {
            animationJob.value?.cancel()
            scale.floatValue = 1f
            offset.value = Offset.Zero
        }
    }

    // Zooms about focus while keeping the image point under focus fixed. From 1x to 2.5x with
    // focus 100 px right of centre and zero offset, ratio is 2.5 and the end x is 100 * (1 - 2.5)
    // = -150; that point then maps to -150 + 2.5 * 100 = 100, the same screen spot.
    fun setTarget(target: Float, focus: Offset = Offset(viewport.value.width / 2f, viewport.value.height / 2f)) {
        animationJob.value?.cancel()
        val startScale = scale.floatValue
        val start = offset.value
        // Target values are clamped here, so callers can pass values like scale * 1.5 past the
        // limits.
        val endScale = target.coerceIn(1f, 5f)
        val center = Offset(viewport.value.width / 2f, viewport.value.height / 2f)
        val ratio = endScale / startScale
        val end = boundedPhotoOffset((start * ratio) + ((focus - center) * (1f - ratio)), endScale, viewport.value, imageSize)
        animationJob.value = scope.launch {
            // Scale is interpolated linearly over 240 ms. Each frame the offset is clamped again
            // for the current scale, because bounds at intermediate scales are tighter than at the
            // end.
            animate(0f, 1f, animationSpec = tween(240)) { progress, _ ->
                scale.floatValue = startScale + ((endScale - startScale) * progress)
                offset.value = boundedPhotoOffset(start + ((end - start) * progress), scale.floatValue, viewport.value, imageSize)
            }
        }
    }

    // A resized viewport, such as a change in visible height, changes the bounds, so the current
    // offset is clamped again.
    LaunchedEffect(viewport.value) {
        offset.value = boundedPhotoOffset(offset.value, scale.floatValue, viewport.value, imageSize)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Box(modifier = Modifier.fillMaxWidth()
                .weight(1f)
                .clipToBounds()
                .onSizeChanged { viewport.value = it }
                .pointerInput(reference, viewport.value, bitmap) {
                    // The gesture blocks restart when the reference, viewport or bitmap changes,
                    // so their lambdas use the current viewport and imageSize.
                    awaitEachGesture {
                        do {
                            val event = awaitPointerEvent()
                            val pointers = event.changes.filter { it.pressed }
                            // Two or more fingers pinch. The same focus-anchoring formula as
                            // setTarget is used about the centroid, plus the centroid's pan.
                            if (pointers.size >= 2) {
                                val zoomChanged = event.calculateZoom()
                                val panChanged = event.calculatePan()
                                // Previous positions give the centroid as it was before this
                                // event's movement.
                                val centroid = event.calculateCentroid(useCurrent = false)
                                if (zoomChanged != 1f || panChanged != Offset.Zero) {
                                    animationJob.value?.cancel()
                                    val previous = scale.floatValue
                                    val next = (previous * zoomChanged).coerceIn(1f, 5f)
                                    val center = Offset(viewport.value.width / 2f, viewport.value.height / 2f)
                                    val ratio = next / previous
                                    scale.floatValue = next
                                    offset.value = boundedPhotoOffset((offset.value * ratio) + ((centroid - center) * (1f - ratio)) + panChanged, next, viewport.value, imageSize)
                                    // Consumed so that outer handlers such as the pager treat the
                                    // movement as handled.
                                    pointers.forEach { it.consume() }
                                }
                            } else if (scale.floatValue > 1f && pointers.size == 1 && event.calculatePan() != Offset.Zero) {
                                val next = offset.value + event.calculatePan()
                                offset.value = boundedPhotoOffset(next, scale.floatValue, viewport.value, imageSize)
                                pointers.forEach { it.consume() }
                            }
                        } while (event.changes.any { it.pressed })
                    }
                }
                .pointerInput(reference, viewport.value, bitmap) {
                    // A double tap toggles between 1x and 2.5x, anchored at the tap point.
                    detectTapGestures(onDoubleTap = { point ->
                        setTarget(if (scale.floatValue > 1.01f) 1f else 2.5f, point)
                    })
                }
                .semantics { contentDescription = "照片缩放 ${(scale.floatValue * 100).toInt()}%" },
            contentAlignment = Alignment.Center
        ) {
            // The graphics layer scales about its centre by default, which is why offsets here are
            // measured from the centre.
            if (bitmap != null) Image(
                bitmap,
                contentDescription = "随记照片",
                modifier = Modifier.fillMaxSize().graphicsLayer {
                    scaleX = scale.floatValue
                    scaleY = scale.floatValue
                    translationX = offset.value.x
                    translationY = offset.value.y
                },
                contentScale = ContentScale.Fit
            )
            // The spinner shows only while loading, with no bitmap and no error yet.
            if (bitmap == null && errorState.value == null) CircularProgressIndicator(color = Color.White)
            errorState.value?.let { message -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(message, color = Color.White)
                // Incrementing retry reruns the load effect, which clears the error first.
                TextButton(onClick = { retry.intValue++ }) { Text("重试") }
            } }
        }
        Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
            // Zoom out divides by 1.5, so 2.25 goes to 1.5 and then to 1.0. Zoom in stops at 5
            // because setTarget clamps the result.
            IconButton(onClick = { setTarget(scale.floatValue / 1.5f) }, enabled = bitmap != null && scale.floatValue > 1.01f) { Icon(Icons.Filled.ZoomOut, "缩小") }
            IconButton(onClick = { setTarget(1f) }, enabled = bitmap != null) { Text("重置", color = Color.White) }
            IconButton(onClick = { setTarget(scale.floatValue * 1.5f) }, enabled = bitmap != null && scale.floatValue < 5f) { Icon(Icons.Filled.ZoomIn, "放大") }
        }
    }
}
