/*
 * Shows a short celebration card, plus a radial particle burst, for the controller's current
 * event, then clears that event. The overlay draws nothing while `controller.event` is null. Each
 * new event id gets fresh entrance and burst animations, and two effects run them side by side.
 * The first effect drives the card in, holds it, drives it out and then calls `clear`. With
 * `reduceMotion` the card appears at once, is not scaled toward 1 or moved, and no particles are
 * drawn.
 */
package com.torvivo.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.DoneAll
import androidx.compose.material.icons.outlined.Eco
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.cos
import kotlin.math.sin

/**
 * Defaults to null when no controller is provided.
 */
val LocalCelebration = staticCompositionLocalOf<CelebrationController?> { null }

@Composable
fun CelebrationOverlay(controller: CelebrationController, reduceMotion: Boolean) {
    val event = controller.event ?: return
    // Keyed on `event.id` so each event restarts from fresh values; with `reduceMotion` the card
    // starts fully shown.
    val entrance = remember(event.id) { Animatable(if (reduceMotion) 1f else 0f) }
    val burst = remember(event.id) { Animatable(0f) }
    // These kinds get a larger icon and title, more particles and a longer hold.
    val strong = event.kind in setOf("day", "team", "teamDay", "plant")

    // Without `reduceMotion` a strong event lasts 240 + 1450 + 220 = 1910 ms before `clear` gets
    // this event's id; with it, only the 1450 ms delay runs.
    LaunchedEffect(event.id, reduceMotion) {
        if (!reduceMotion) entrance.animateTo(1f, tween(240, easing = FastOutSlowInEasing))
        delay(if (strong) 1450 else 900)
        if (!reduceMotion) entrance.animateTo(0f, tween(220))
        controller.clear(event.id)
    }
    // A separate effect lets the burst run alongside the entrance; 1750 ms ends within the strong
    // card's 1910 ms, and 1150 ms within the normal card's 1360 ms.
    LaunchedEffect(event.id, reduceMotion) {
        if (!reduceMotion) burst.animateTo(1f, tween(if (strong) 1750 else 1150))
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        if (!reduceMotion) Canvas(Modifier.fillMaxSize()) {
            val p = burst.value
            // The burst centre sits just above the vertical middle, at 48% of the height.
            val center = Offset(size.width / 2f, size.height * 0.48f)
            val count = if (strong) 30 else 14
            repeat(count) { index ->
                val angle = index * (Math.PI * 2.0) / count
                // Particles cycle through three distances (×1, ×1.15, ×1.3). For example, a strong
                // burst with index 2 at p = 1 travels 120dp × 1.3 = 156dp.
                val distance = (if (strong) 120.dp else 60.dp).toPx() * p * (1f + (index % 3) * 0.15f)
                // The extra p² term pulls particles downward as the burst goes on, reaching 65dp
                // at p = 1.
                val offset = Offset((cos(angle) * distance).toFloat(), (sin(angle) * distance).toFloat() + p * p * 65.dp.toPx())
                // Colour index steps by 3 from 1, alpha fades to 0 as p reaches 1, and
                // even-indexed particles are twice the radius of odd ones.
                drawCircle(HabitColors[(index * 3 + 1) % HabitColors.size].copy(alpha = (1f - p).coerceIn(0f, 1f)), radius = (if (index % 2 == 0) 4.dp else 2.dp).toPx(), center = center + offset)
            }
        }
        Column(
            Modifier.padding(horizontal = 28.dp, vertical = 25.dp).widthIn(max = 310.dp).graphicsLayer {
                // At entrance 0 the card is invisible, scaled to 0.88 and shifted 22dp down; at 1
                // it is opaque, full size and in place.
                alpha = entrance.value
                scaleX = 0.88f + entrance.value * 0.12f
                scaleY = scaleX
                translationY = if (reduceMotion) 0f else 22.dp.toPx() * (1f - entrance.value)
            }.clip(RoundedCornerShape(20.dp)).background(Color(0xFFFFFAEB)).border(2.dp, LocalGarden.current.green, RoundedCornerShape(20.dp)).semantics { liveRegion = LiveRegionMode.Polite }.padding(horizontal = 23.dp, vertical = if (strong) 23.dp else 15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Unknown kinds fall back to a plain check mark.
            val icon = when (event.kind) {
                "plant" -> Icons.Outlined.Eco
                "teamDay" -> Icons.Outlined.Groups
                "day" -> Icons.Outlined.DoneAll
                "team" -> Icons.Outlined.Groups
                else -> Icons.Outlined.Check
            }
            // No content description is given; the polite live region on the card holds the title
            // and detail text.
            Icon(icon, null, Modifier.size(if (strong) 42.dp else 26.dp), tint = LocalGarden.current.green)
            Text(event.title, Modifier.padding(top = 8.dp), fontWeight = FontWeight.Bold, fontSize = if (strong) 20.sp else 15.sp)
            if (event.detail.isNotBlank()) Text(event.detail, Modifier.padding(top = 6.dp), color = Muted, fontSize = 12.sp)
        }
    }
}
