/*
 * Runs one touch gesture on a photo, from the first down until every pointer lifts or another
 * handler consumes a change. Zoom and pan accumulate until they pass touch slop, then each event
 * updates the shared scale and offset directly, with scale kept between 1 and 5 and the offset
 * passed through boundedPhotoOffset. A single finger only engages once the photo is zoomed, so an
 * unzoomed one-finger drag stays unconsumed.
 */
package com.torvivo.app

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.Job
import kotlin.math.absoluteValue

private suspend fun AwaitPointerEventScope.zoomPanGestures(
    scale: MutableFloatState,
    animation: MutableState<Job?>,
    viewport: MutableState<IntSize>,
    offset: MutableState<Offset>,
    imageSize: IntSize,
) {
    // requireUnconsumed = false lets the gesture start even when a parent already consumed the
    // down.
    awaitFirstDown(requireUnconsumed = false)

    var totalPan = Offset.Zero
    var transforming = false
    var cumulativeZoom = 1f
    var event = awaitPointerEvent()

    while (true) {
        // A consumed change means another handler took the gesture, so this pass skips
        // transforming and the loop exits below.
        val canceled = event.changes.any { it.isConsumed }

        if (!canceled) {
            val zoomChange = event.calculateZoom()
            val panChange = event.calculatePan()
            cumulativeZoom *= zoomChange
            totalPan += panChange
            val touchPointerCount = event.changes.count { it.pressed }
            // Scales up to 1.01 count as unzoomed.
            val scaled = scale.floatValue > 1.01f

            // 单指只在图片已经放大后接管。
            if (!transforming && (touchPointerCount > 1 || scaled)) {
                // Pinch distance in pixels: cumulativeZoom 1.1 with a centroid size of 200 gives
                // 20, compared against touch slop.
                val moved = (
                    cumulativeZoom - 1f
                ).absoluteValue * event.calculateCentroidSize(false) > viewConfiguration.touchSlop
                val crossed = totalPan.getDistance() > viewConfiguration.touchSlop
                transforming = moved || crossed
            }

            if (transforming) {
                animation.value?.cancel()

                if (zoomChange != 1f || panChange != Offset.Zero) {
                        val newScale = (scale.floatValue * zoomChange).coerceIn(1f, 5f)
                        // The effective factor after clamping: scale 4.8 with zoomChange 1.25
                        // clamps to 5, so appliedZoom is about 1.04.
                        val appliedZoom = newScale / scale.floatValue
                        val fromCenter = event.calculateCentroid(false) - Offset(
                            viewport.value.width / 2f,
                            viewport.value.height / 2f,
                        )
                    val transformed = offset.value * appliedZoom
                    // Shifting by fromCenter times (1 - appliedZoom) makes the zoom pivot at the
                    // touch centroid instead of the viewport center.
                    val centeredZoom = fromCenter * (1f - appliedZoom)
                        offset.value = boundedPhotoOffset(
                            image = imageSize,
                            viewport = viewport.value,
                            offset = transformed + centeredZoom + panChange,
                        scale = newScale,
                    )
                        scale.floatValue = newScale
                    }

                // Only pointers that moved are consumed, which marks the gesture as taken for
                // other handlers.
                event.changes.forEach { pointer ->
                    if (pointer.positionChanged()) {
                        pointer.consume()
                    }
                }
            }
        }

        if (canceled || event.changes.none { it.pressed }) {
            break
        }

        event = awaitPointerEvent()
    }
}
