/*
 * Draws an animated landscape scene that follows the local time of day. daylightAt sorts the hour
 * into day, dusk or night. rememberLocalDaylight keeps that value current using clock broadcasts,
 * lifecycle resumes and a poll aligned to the minute, and rememberScenePhase turns frame
 * timestamps into a 0 to 1 phase that loops while the host is resumed. loadSceneArtwork reads a
 * vector XML resource into an ordered list of paths. drawDaylightScene paints those paths in a 720
 * by 250 design space scaled to the canvas, tints them with sceneTone, moves single layers by
 * position, and adds sky, overlay and lights. Path order in the resource therefore matters,
 * because both the skip list and the motion table address layers by index.
 */
package com.torvivo.app

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.DrawTransform
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.time.LocalTime
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.delay
import org.xmlpull.v1.XmlPullParser

/**
 * Only the hour counts: 6 to 16 is day, 17 and 18 are dusk and the rest is night, so 18:59 is
 * dusk, 19:00 is night, 05:59 is night and 06:00 is day.
 */
fun daylightAt(time: LocalTime): SceneDaylight =
    when (time.hour) {
        in 6..16 -> SceneDaylight.DAY
        in 17..18 -> SceneDaylight.DUSK
        else -> SceneDaylight.NIGHT
    }

@Composable
fun rememberLocalDaylight(): SceneDaylight {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Seeded from the current time when this composable enters composition. The receiver, the
    // resume observer and the polling loop below all write this one state, and reading it at the
    // end makes the caller recompose when it changes.
    val daylight = remember { mutableStateOf(daylightAt(LocalTime.now())) }
    // Mirrors whether the lifecycle is at least RESUMED. It is the key of the polling effect, so
    // each flip cancels that loop and starts it again.
    val observedResumed = remember { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }

    // Re-runs when the context or lifecycle changes. The returned LocalDaylightDisposable
    // unregisters this receiver and removes this observer, so every registration is paired with
    // one removal.
    DisposableEffect(context, lifecycle) {
        val receiver = LocalDaylightReceiver(daylight)
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
        }
        // From API 33 a receiver registered at runtime must say whether it is exported; older
        // releases take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(receiver, filter)
        }
        // Every event recomputes the flag from the current state rather than from the event
        // itself. Reaching the resumed state also refreshes daylight at once, so returning after
        // hours away shows the right scene without waiting for the poll.
        val observer = LifecycleEventObserver { _, _ ->
            observedResumed.value = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            if (observedResumed.value) daylight.value = daylightAt(LocalTime.now())
        }
        lifecycle.addObserver(observer)
        LocalDaylightDisposable(context, receiver, lifecycle, observer)
    }

    // Does work only while resumed; the loop ends by cancellation when the flag changes or the
    // composable leaves composition.
    LaunchedEffect(observedResumed.value) {
        if (!observedResumed.value) return@LaunchedEffect
        while (true) {
            daylight.value = daylightAt(LocalTime.now())
            val minute = 60L * 1000L
            // Sleeps until the next whole minute of System.currentTimeMillis. At 45,000 ms past a
            // minute the delay is 15,000 ms, so a change of hour is read at the start of that
            // minute.
            delay(minute - System.currentTimeMillis() % minute)
        }
    }
    return daylight.value
}

// Frame clock driving the scene motion. It runs only while the host is
// resumed and reduced motion is off.
@Composable
fun rememberScenePhase(reduceMotion: Boolean): Float {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so a new owner gets a fresh flag read from its current state.
    val resumed = remember(lifecycle) {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    // Survives pauses, so the motion continues from where it stopped instead of jumping back to 0.
    val phase = remember { mutableFloatStateOf(0f) }
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, _ ->
            resumed.value = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(observer)
        ScenePhaseDisposable(lifecycle, observer)
    }
    // Restarts when either key changes. When paused or reduced, the coroutine returns at once and
    // requests no frames.
    LaunchedEffect(resumed.value, reduceMotion) {
        if (!resumed.value || reduceMotion) return@LaunchedEffect
        // The first frame only sets the baseline, so time spent paused is never added to the
        // phase.
        var last = withFrameNanos { it }
        var accumulator = 0L
        while (true) {
            withFrameNanos { frame ->
                accumulator += (frame - last).coerceAtLeast(0L)
                last = frame
                // Publish at ~30 fps.
                if (accumulator >= 33_000_000L) {
                    // Elapsed nanoseconds are divided by 18e9, so one full cycle takes 18 seconds.
                    // At 60 fps two frames give about 33.3 ms, which is a step of about 0.00185.
                    // The modulo keeps the value from 0 up to but not including 1.
                    phase.floatValue = (phase.floatValue + accumulator / 18_000_000_000f) % 1f
                    accumulator = 0L
                }
            }
        }
    }
    // The stored phase keeps its value while reduced motion is on; only the returned value is
    // pinned to 0.
    return if (reduceMotion) 0f else phase.floatValue
}

/**
 * Collects every path element in document order, so each list index equals the element's position
 * among the paths; other tags are passed over.
 */
fun loadSceneArtwork(context: Context, theme: String): SceneArtwork {
    val paths = mutableListOf<ScenePath>()
    context.resources.getXml(sceneResource(theme)).use { parser ->
        while (parser.eventType != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG && parser.name == "path") {
                val pathData = parser.attributeValue("pathData").orEmpty()
                val parsed = PathParser().parsePathString(pathData).toPath()
                // A missing colour becomes transparent, and a missing or non-numeric strokeWidth
                // becomes 0, which the drawing step treats as no stroke. Cap and join accept the
                // keyword or its numeric form; any other value falls back to Butt and Miter.
                paths += ScenePath(
                    path = parsed,
                    fill = parser.colorAttribute("fillColor"),
                    stroke = parser.colorAttribute("strokeColor"),
                    width = parser.attributeValue("strokeWidth")?.toFloatOrNull() ?: 0f,
                    cap = when (parser.attributeValue("strokeLineCap")) {
                        "round", "1" -> StrokeCap.Round
                        "square", "2" -> StrokeCap.Square
                        else -> StrokeCap.Butt
                    },
                    join = when (parser.attributeValue("strokeLineJoin")) {
                        "round", "1" -> StrokeJoin.Round
                        "bevel", "2" -> StrokeJoin.Bevel
                        else -> StrokeJoin.Miter
                    },
                )
            }
            // Advances on every pass, including after a path tag, so the loop always moves forward
            // and stops at END_DOCUMENT; use closes the parser afterwards.
            parser.next()
        }
    }
    return SceneArtwork(paths)
}

/**
 * Looks only in the Android resource namespace, so an unprefixed attribute with the same name is
 * not found.
 */
private fun XmlPullParser.attributeValue(name: String): String? =
    getAttributeValue("http://schemas.android.com/apk/res/android", name)

private fun XmlPullParser.colorAttribute(name: String): Color {
    // A present value goes through android.graphics.Color.parseColor, which throws
    // IllegalArgumentException on a string it cannot read, so one bad colour stops loading of the
    // whole artwork.
    val value = attributeValue(name) ?: return Color.Transparent
    return Color(android.graphics.Color.parseColor(value))
}

// Daytime keeps the artwork colours; dusk shifts them toward a warm wash and
// night toward a dim blue, keeping each colour's alpha. Fully transparent
// colours are left as they are.
fun sceneTone(color: Color, daylight: SceneDaylight): Color {
    if (color.alpha == 0f || daylight == SceneDaylight.DAY) return color
    // At night, white becomes (0.535, 0.585, 0.68) and black becomes (0.085, 0.105, 0.15).
    // Channels that start between 0 and 1 stay in range without clamping.
    return if (daylight == SceneDaylight.DUSK) {
        // At dusk, white becomes (0.96, 0.80, 0.81) and black becomes (0.16, 0.10, 0.13).
        Color(
            red = (color.red * 0.80f + 0.16f).coerceIn(0f, 1f),
            green = (color.green * 0.70f + 0.10f).coerceIn(0f, 1f),
            blue = (color.blue * 0.68f + 0.13f).coerceIn(0f, 1f),
            alpha = color.alpha,
        )
    } else {
        // Moon blue with a modest lift.
        Color(
            red = (color.red * 0.45f + 0.085f),
            green = (color.green * 0.48f + 0.105f),
            blue = (color.blue * 0.53f + 0.150f),
            alpha = color.alpha,
        )
    }
}

@Composable
fun DaylightScene(theme: String, daylight: SceneDaylight, phase: Float, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Parsing runs again only when the context or theme changes, not on each recomposition or
    // phase tick.
    val artwork = remember(context, theme) { loadSceneArtwork(context, theme) }
    // Uses the first theme entry with this key; an unknown key leaves the name empty in the
    // description.
    val name = GardenThemes.firstOrNull { it.key == theme }?.name.orEmpty()
    Canvas(
        modifier.semantics {
            contentDescription = "$name · ${daylight.label}"
        }
    ) {
        drawDaylightScene(artwork, theme, daylight, phase)
    }
}

/**
 * Everything except drawSceneOverlay is drawn in a 720 by 250 space that is stretched on each axis
 * separately, so on a 1440 by 250 canvas a 10-unit sway becomes 20 pixels. Layers are painted in
 * this order: background, sun or moon, artwork, overlay, and then lights outside daytime.
 */
fun DrawScope.drawDaylightScene(artwork: SceneArtwork, theme: String, daylight: SceneDaylight, phase: Float = 0f) {
    withTransform({
        scale(size.width / 720f, size.height / 250f, Offset.Zero)
    }) {
        val palette = GardenThemes.firstOrNull { it.key == theme }
        // An unknown theme falls back to a fixed pale green for the day background; dusk and night
        // ignore the theme and use fixed colours.
        val base = palette?.sky ?: Color(0xFFDCE7DB)
        drawRect(
            when (daylight) {
                SceneDaylight.DAY -> base
                SceneDaylight.DUSK -> Color(0xFFE0BCA8)
                SceneDaylight.NIGHT -> Color(0xFF566373)
            },
            size = Size(720f, 250f),
        )
        drawSceneSky(theme, daylight)
        artwork.paths.forEachIndexed { index, path ->
            // Paths this scene leaves out: the artwork's base (index 0) and a
            // few per-theme layers.
            if (index == 0) return@forEachIndexed
            // These indices count path elements in the loaded resource. Adding or reordering paths
            // in a theme's XML changes which layer is skipped and which one moves.
            if (index == 1 && theme in setOf("sunset", "snow", "balcony")) {
                return@forEachIndexed
            }
            if (theme == "coast" && index == 21) return@forEachIndexed
            if (theme == "sunset" && index == 20) return@forEachIndexed
            if (theme == "snow" && index == 22) return@forEachIndexed
            if (theme == "rain" && index == 24) return@forEachIndexed
            // Each layer gets its own transform, so the motion affects only that path and is
            // undone before the next one.
            withTransform({
                sceneLayerMotion(this, theme, index, phase)
            }) {
                // The fill goes first and the stroke on top of it. A transparent fill is not
                // drawn, and neither is a stroke with zero width or a transparent colour.
                if (path.fill.alpha > 0f) drawPath(path.path, sceneTone(path.fill, daylight))
                if (path.width > 0f && path.stroke.alpha > 0f) {
                    drawPath(
                        path.path,
                        sceneTone(path.stroke, daylight),
                        style = Stroke(path.width, cap = path.cap, join = path.join),
                    )
                }
            }
        }
    }
    // Called outside the scaling transform, so it receives the unscaled canvas scope.
    drawSceneOverlay(theme, phase, daylight)
    // Lights are skipped in daytime and use the same 720 by 250 scaling as the artwork.
    if (daylight != SceneDaylight.DAY) {
        withTransform({
            scale(size.width / 720f, size.height / 250f, Offset.Zero)
        }) {
            drawSceneLights(theme, daylight, phase)
        }
    }
}

// Per-layer sway and drift of the artwork, looping once per phase cycle.
private fun sceneLayerMotion(transform: DrawTransform, theme: String, index: Int, phase: Float) {
    // s completes one period per phase cycle, while terms built on twice or four times the angle
    // repeat two or four times as often. At phase 0.25, s is 1, so forest layer 1 shifts 10 units
    // right; at 0.75 it shifts 10 units left.
    val angle = phase * 2f * PI.toFloat()
    val s = sin(angle)
    // Themes or indices without an entry get no transform, so snow layers never move.
    when (theme) {
        "forest" -> when (index) {
            1 -> transform.translate(left = s * 10f)
            9 -> transform.rotate(degrees = s * 1.8f, pivot = Offset(350f, 142f))
            12, 13 -> transform.rotate(degrees = s * 0.55f, pivot = Offset(360f, 215f))
            14, 15 -> transform.rotate(degrees = s * 0.6f, pivot = Offset(360f, 250f))
        }
        "orchard" -> when (index) {
            1 -> transform.translate(left = s * 9f)
            8, 9, 10, 11 -> transform.rotate(degrees = s * 0.6f, pivot = Offset(360f, 175f))
            12, 14 -> transform.translate(left = s * 1.3f)
        }
        "sunset" -> when (index) {
            2 -> transform.translate(left = s * 9f)
            16 -> transform.rotate(degrees = s * 0.8f, pivot = Offset(684f, 166f))
            18, 19 -> transform.rotate(degrees = s * 0.75f, pivot = Offset(360f, 250f))
        }
        "balcony" -> when (index) {
            9 -> transform.rotate(degrees = s * 3f, pivot = Offset(243f, 49f))
            11 -> transform.rotate(degrees = -s * 2.5f, pivot = Offset(451f, 49f))
            15 -> transform.rotate(degrees = s * 0.9f, pivot = Offset(490f, 156f))
            18, 19, 20 -> transform.rotate(degrees = s * 1.5f, pivot = Offset(133f, 174f))
        }
        "rain" -> when (index) {
            1 -> transform.translate(left = s * 9f)
            9 -> transform.translate(left = s * 6f)
            // Both calls act on the same layer: it bobs up to 1.3 units twice per cycle and is
            // stretched 4 percent vertically about y 180.
            4, 5 -> {
                transform.translate(top = sin(angle * 2f) * 1.3f)
                transform.scale(scaleX = 1.0f, scaleY = 1.04f, pivot = Offset(360f, 180f))
            }
            12, 13 -> transform.rotate(degrees = s * 1.5f, pivot = Offset(110f, 20f))
            19 -> transform.translate(left = s * 2f, top = sin(angle * 2f) * 0.7f)
            20, 21, 22 -> transform.rotate(degrees = s * 0.65f, pivot = Offset(380f, 244f))
        }
        "coast" -> when (index) {
            2 -> {
                transform.translate(top = sin(angle * 2f) * 1.8f)
                transform.scale(scaleX = 1.0f, scaleY = 1.035f, pivot = Offset(360f, 120f))
            }
            3 -> {
                transform.translate(left = s * 7f, top = sin(angle * 2f + 1f) * 2f)
                transform.scale(scaleX = 1.035f, scaleY = 1.05f, pivot = Offset(360f, 150f))
            }
            1 -> transform.translate(left = s * 10f)
            15, 16, 17 -> {
                // The largest motion in the table. Layers 15 to 17 move together up to 43 units
                // sideways, bob four times per cycle and tilt about (471, 157).
                transform.translate(left = s * 43f, top = sin(4f * angle) * 2.5f)
                transform.rotate(degrees = sin(angle * 2f) * 2.4f, pivot = Offset(471f, 157f))
            }
            18 -> transform.translate(left = s * 9f, top = sin(angle * 2f) * 2f)
            20 -> transform.rotate(degrees = s * 0.6f, pivot = Offset(360f, 245f))
        }
    }
}

private fun DrawScope.drawSceneSky(theme: String, daylight: SceneDaylight) {
    // Sun position per theme in design units, with (417, 62) for any other theme; at night the
    // moon uses the same point.
    val sun = when (theme) {
        "forest" -> Offset(345f, 42f)
        "orchard" -> Offset(386f, 70f)
        "sunset" -> Offset(542f, 61f)
        "rain" -> Offset(359f, 48f)
        "snow" -> Offset(566f, 36f)
        "coast" -> Offset(285f, 51f)
        else -> Offset(417f, 62f)
    }
    var center = sun
    var radius = 22f
    // Night draws six stars, each a 5-unit cross with a dot placed 17 units right and 10 plus its
    // index units down. The moon follows, and the method returns before any sun is drawn.
    if (daylight == SceneDaylight.NIGHT) {
        listOf(
            Offset(250f, 23f), Offset(288f, 67f), Offset(393f, 19f),
            Offset(482f, 29f), Offset(582f, 62f), Offset(637f, 25f),
        ).forEachIndexed { index, star ->
            drawLine(Color(0xFFDADDC9).copy(alpha = 0.8f), star - Offset(2.5f, 0f), star + Offset(2.5f, 0f), 1.2f)
            drawLine(Color(0xFFDADDC9).copy(alpha = 0.8f), star - Offset(0f, 2.5f), star + Offset(0f, 2.5f), 1.2f)
            drawCircle(Color(0xFFE5E5CF), 1f, star + Offset(17f, 10f + index))
        }
        // A closed crescent made of three cubic curves placed around the sun's position.
        val moon = Path().apply {
            moveTo(center.x + 9f, center.y - 21f)
            cubicTo(center.x - 21f, center.y - 29f, center.x - 31f, center.y + 12f, center.x - 6f, center.y + 22f)
            cubicTo(center.x + 11f, center.y + 28f, center.x + 23f, center.y + 12f, center.x + 23f, center.y + 3f)
            cubicTo(center.x + 1f, center.y + 13f, center.x - 8f, center.y - 8f, center.x + 9f, center.y - 21f)
            close()
        }
        drawPath(moon, Color(0xFFF0E8BB))
        drawPath(moon, Color(0xFFB1BAA7), style = Stroke(1.6f))
        return
    }
    if (daylight == SceneDaylight.DUSK) {
        // The dusk sun sits lower and is larger: forest's sun moves from (345, 42) with radius 22
        // to (345, 76) with radius 29.
        center += Offset(0f, 34f)
        radius = 29f
    }
    val fill = if (daylight == SceneDaylight.DUSK) Color(0xFFDEA279) else Color(0xFFEEE0AA)
    val ring = if (daylight == SceneDaylight.DUSK) Color(0xFFB5856A) else Color(0xFFC8B984)
    drawCircle(fill, radius, center)
    drawCircle(ring, radius, center, style = Stroke(1.6f))
}

// Lit windows, lanterns and the coast beam, drawn at dusk and night.
private fun DrawScope.drawSceneLights(theme: String, daylight: SceneDaylight, phase: Float) {
    // Night windows use a slightly brighter glow than dusk. bar is the frame colour shared by
    // panes and lanterns.
    val lit = Color(if (daylight == SceneDaylight.NIGHT) 0xFFE5C788 else 0xFFDABC82)
    val bar = Color(0xFF63543F)
    // A theme without a branch draws no lights.
    when (theme) {
        "forest" -> {
            sceneLightsPane(lit, bar, 416f, 94f, 24f, 32f)
            sceneLightsPane(lit, bar, 501f, 94f, 23f, 32f)
            sceneLightsLantern(bar, lit, 477f, 152f)
        }
        "orchard" -> {
            drawLine(bar, Offset(348f, 135f), Offset(348f, 193f), 4f, cap = StrokeCap.Round)
            drawLine(bar, Offset(348f, 135f), Offset(365f, 135f), 3f, cap = StrokeCap.Round)
            sceneLightsLantern(bar, lit, 364f, 148f)
        }
        "sunset" -> {
            sceneLightsPane(lit, bar, 558f, 128f, 20f, 19f)
            sceneLightsPane(lit, bar, 150f, 117f, 19f, 19f)
        }
        "balcony" -> {
            sceneLightsPane(lit, bar, 157f, 93f, 12f, 16f)
            sceneLightsPane(lit, bar, 354f, 106f, 13f, 15f)
            sceneLightsPane(lit, bar, 584f, 115f, 12f, 15f)
            sceneLightsLantern(bar, lit, 615f, 56f)
        }
        "rain" -> {
            sceneLightsLantern(bar, lit, 604f, 120f)
            drawLine(lit.copy(alpha = 0.45f), Offset(585f, 183f), Offset(621f, 183f), 3f, cap = StrokeCap.Round)
        }
        "snow" -> {
            sceneLightsPane(lit, bar, 466f, 169f, 25f, 24f)
            sceneLightsPane(lit, bar, 538f, 169f, 24f, 24f)
        }
        "coast" -> {
            // Two-layer beam whose far end sweeps up and down with the phase.
            val beamOrigin = Offset(690f, 84f + sin(2f * phase * PI).toFloat() * 102f)
            // The far end is at x 690, and its y is 84 plus 102 times sin(2π·phase). It runs from
            // 186 at phase 0.25 to -18 at phase 0.75, which is above the design area.
            val strength = if (daylight == SceneDaylight.NIGHT) 1f else 0.42f
            // A wide faint beam overlaps a narrow stronger one; at dusk their alphas drop to about
            // 0.023 and 0.059.
            sceneLightsBeam(lit, beamOrigin, 43f, 0.055f * strength)
            sceneLightsBeam(lit, beamOrigin, 25f, 0.140f * strength)
            sceneLightsPane(lit, bar, 99f, 35f, 32f, 20f)
        }
    }
}

/**
 * Draws a glow fill, a 2-unit frame and a vertical centre bar. The glow comes first in the
 * arguments, the reverse of sceneLightsLantern.
 */
private fun DrawScope.sceneLightsPane(glow: Color, strokeColor: Color, x: Float, y: Float, w: Float, h: Float) {
    drawRect(glow, Offset(x, y), Size(w, h))
    drawRect(strokeColor, Offset(x, y), Size(w, h), style = Stroke(2f))
    drawLine(strokeColor, Offset(x + w / 2f, y), Offset(x + w / 2f, y + h), 1.4f)
}

/**
 * Centred on (x, y): a hanger from y−16 to y−8, a 12 by 16 rounded body and a 14-unit cap line
 * just above the body.
 */
private fun DrawScope.sceneLightsLantern(strokeColor: Color, glow: Color, x: Float, y: Float) {
    drawLine(strokeColor, Offset(x, y - 16f), Offset(x, y - 8f), 2f)
    drawRoundRect(glow, Offset(x - 6f, y - 8f), Size(12f, 16f), CornerRadius(3f, 3f))
    drawRoundRect(strokeColor, Offset(x - 6f, y - 8f), Size(12f, 16f), CornerRadius(3f, 3f), style = Stroke(2f))
    drawLine(strokeColor, Offset(x - 7f, y - 9f), Offset(x + 7f, y - 9f), 3f, cap = StrokeCap.Round)
}

/**
 * A four-sided shape from a fixed 10-unit base at x 128, y 41 to 51, out to a span of twice spread
 * at the origin. The base lies inside the coast window pane, which starts at (99, 35) and measures
 * 32 by 20.
 */
private fun DrawScope.sceneLightsBeam(glow: Color, origin: Offset, spread: Float, alpha: Float) {
    drawPath(
        Path().apply {
            moveTo(128f, 41f)
            lineTo(origin.x, origin.y - spread)
            lineTo(origin.x, origin.y + spread)
            lineTo(128f, 51f)
            close()
        },
        glow.copy(alpha = alpha),
    )
}
