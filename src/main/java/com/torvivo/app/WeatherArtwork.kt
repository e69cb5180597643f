/*
 * Draws animated weather effects over a scene: clouds for cloudy, rain, storm and snow, slanted
 * streaks and ground splashes for rain and storm, falling flakes for snow, and swaying bands for
 * fog. Every shape is placed in a fixed 720x250 space that is then stretched to the canvas. The
 * phase argument drives all motion: sine terms repeat every whole unit of phase, while modulo
 * terms scroll and wrap. The daylight value only switches colours and fog opacity.
 */
package com.torvivo.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.PI
import kotlin.math.sin

fun DrawScope.drawWeatherOverlay(kind: String, phase: Float, daylight: SceneDaylight) {
    // Any other unrecognised kind also draws nothing, because it matches none of the layers below.
    if (kind == "none" || kind == "clear") return
    // Artwork is laid out in a 720x250 design space and scaled to the canvas.
    withTransform({
        // X and y are scaled separately, so shapes and stroke widths stretch when the canvas ratio
        // differs from 720:250.
        scale(size.width / 720f, size.height / 250f, Offset.Zero)
    }) {
        val night = daylight == SceneDaylight.NIGHT
        val cloudColor = if (night) Color(0xFF85969B) else Color(0xFFDADED5)
        if (kind in setOf("cloudy", "rain", "storm", "snow")) {
            repeat(3) { index ->
                val drift = sin((index * 0.22f + phase) * 2f * PI).toFloat() * 19f
                // Clouds sit near x 85, 326 and 567; the odd-indexed one sits 17 lower (y 35
                // instead of 18).
                val centerX = 85f + index * 241f + drift
                val y = 18f + index % 2 * 17f
                // The outline is three bumps from centerX-45 to centerX+64 over a flat base at
                // y+18.
                val cloud = Path().apply {
                    moveTo(centerX - 45f, y + 14f)
                    cubicTo(centerX - 47f, y - 2f, centerX - 31f, y - 13f, centerX - 18f, y - 7f)
                    cubicTo(centerX - 4f, y - 33f, centerX + 35f, y - 25f, centerX + 35f, y - 6f)
                    cubicTo(centerX + 56f, y - 11f, centerX + 71f, y + 8f, centerX + 64f, y + 18f)
                    lineTo(centerX - 41f, y + 18f)
                    close()
                }
                // A plain cloudy sky uses lighter clouds (0.65 alpha) than rain, storm or snow
                // (0.90).
                drawPath(cloud, cloudColor.copy(alpha = if (kind == "cloudy") .65f else .90f))
            }
        }
        if (kind == "rain" || kind == "storm") {
            val count = if (kind == "storm") 60 else 34
            repeat(count) { index ->
                val x = ((index * 83f + phase * 72f) % 780f) - 30f
                val y = ((index * 41f + phase * 1500f) % 290f) - 20f
                val color = if (night) Color(0xFFABBFCA).copy(alpha = .40f) else Color(0xFF7C9FA9).copy(alpha = .42f)
                // Each streak runs 12 down and 4 left.
                drawLine(color, Offset(x, y), Offset(x - 4f, y + 12f), 1.2f, StrokeCap.Round)
            }
        }
        if (kind == "snow") repeat(27) { index ->
            val x = (index * 67f + sin((phase * 2f + index) * PI).toFloat() * 14f) % 720f
            drawCircle(Color(0xFFF4F5EB).copy(alpha = .85f), 1.6f + index % 3 * .5f, Offset(x, (index * 37f + phase * 400f) % 290f - 20f))
        }
        if (kind == "fog") repeat(4) { index ->
            val x = sin((phase + index * 0.2) * PI * 2).toFloat() * 35f
            drawOval(Color(0xFFDDE2D8).copy(alpha = if (night) .14f else .25f), Offset(-90f + x, 68f + index * 47f), Size(880f, 40f))
        }
        if (kind == "rain" || kind == "storm") repeat(5) { index ->
            val splash = (phase * 3f + index * .17f) % 1f
            // Each cycle a splash grows from 8x2 to 32x6 while fading to zero alpha; shifting left
            // 12 as width grows 24 keeps its horizontal centre fixed.
            drawOval(Color(0xFFC1D3D0).copy(alpha = (1f - splash) * .5f), Offset(225f + index * 88f - splash * 12f, 228f + index % 2 * 8f), Size(8f + splash * 24f, 2f + splash * 4f), style = Stroke(1f))
        }
    }
}
