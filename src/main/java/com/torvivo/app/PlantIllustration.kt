/*
 * Draws a potted plant for one of ten species at one of five growth stages onto a Compose Canvas,
 * working in a fixed 260 by 260 design space that is scaled and centred to fit the canvas.
 * PlantIllustration clamps its inputs and derives a small sway angle and a brief grow-in scale. It
 * passes them to drawBotanical, which paints the shadow and the pot, then the plant under a
 * rotate-and-scale transform, then the soil lip over the plant's base. Stages 0 and 1 use seed and
 * sprout drawings shared by all species, and stages 2 to 4 dispatch to one function per species.
 * Those functions are built from shared helpers: botanicalPath fills and outlines a path, branch
 * draws an ink-edged stem, and botanicalLeaf draws a plain or serrated leaf with veins. Calls
 * paint in order, so each later call covers earlier ones.
 */
package com.torvivo.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.animateFloat
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Shared palette: PlantInk is the default outline for botanicalPath and the ink that branch and
 * botanicalLeaf stroke with; the three greens are the leaf and stem fills passed to those helpers.
 */
private val PlantInk = Color(0xFF63573F)
private val LeafGreen = Color(0xFF8FA66B)
private val LeafLight = Color(0xFFB4C68D)
private val LeafDark = Color(0xFF738D59)

/**
 * Known species ids mapped to the display names used in the accessibility description. Both entry
 * points replace any id missing from this map with "sunflower", so getValue and the species
 * dispatch always find a match.
 */
private val BotanicalSpecies = mapOf(
    "sunflower" to "向日葵",
    "mint" to "薄荷",
    "hydrangea" to "绣球",
    "lavender" to "薰衣草",
    "rose" to "玫瑰",
    "daisy" to "雏菊",
    "tulip" to "郁金香",
    "strawberry" to "草莓",
    "monstera" to "龟背竹",
    "cactus" to "仙人掌"
)

/**
 * Composable entry point: sanitises speciesId and stage, runs the sway and grow-in animations, and
 * draws the result in a square Canvas. For example, stage 7 is drawn as stage 4, and an unknown id
 * such as "fern" is drawn as a sunflower.
 */
@Composable
fun PlantIllustration(
    speciesId: String,
    stage: Int,
    modifier: Modifier = Modifier
) {
    // Clamping keeps every later stage check inside 0..4; a negative stage becomes the seed stage
    // 0.
    val safeStage = stage.coerceIn(0, 4)
    val safeSpecies = if (speciesId in BotanicalSpecies) speciesId else "sunflower"
    val speciesName = BotanicalSpecies.getValue(safeSpecies)
    // Indexing is safe because safeStage is clamped to 0..4 and the list has exactly five entries.
    val stageName = listOf("种子", "萌芽", "叶片", "花苞", "成熟")[safeStage]
    val store = LocalAppStore.current
    // The store may be null; comparing with true treats a missing store the same as reduceMotion
    // being off.
    val reduceMotion = store?.reduceMotion == true
    // The plant sways only when motion is allowed and it is past the seed stage. It rocks between
    // -1.25 and 1.25 degrees, taking 3400 ms each way with a reversing repeat. Reading value here
    // means the plant is redrawn on every animation frame.
    val sway = if (!reduceMotion && safeStage != 0) {
        rememberInfiniteTransition(label = "plant_breeze").animateFloat(
            initialValue = -1.25f,
            targetValue = 1.25f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 3400),
                repeatMode = RepeatMode.Reverse
            ),
            label = "plant_sway"
        ).value
    } else {
        // A fixed zero angle keeps seeds and reduced-motion users static.
        0f
    }
    // Keyed on species, so switching species creates a fresh Animatable that starts at full size;
    // a stage change alone reuses the existing one.
    val growth = remember(safeSpecies) { Animatable(1f) }
    // This effect restarts whenever species, stage or reduceMotion changes. Each run, except under
    // reduced motion or at the seed stage, drops the plant to 94% and eases it back to 100% over
    // 650 ms. Those two cases snap straight to 1 so no partial scale is left behind.
    LaunchedEffect(safeSpecies, safeStage, reduceMotion) {
        if (reduceMotion || safeStage == 0) {
            growth.snapTo(1f)
        } else {
            growth.snapTo(0.94f)
            growth.animateTo(1f, tween(650))
        }
    }
    // aspectRatio(1f) keeps the canvas square so the square design space fills it. The semantics
    // label joins the species name and stage name around a middle dot.
    Canvas(
        modifier
            .aspectRatio(1f)
            .semantics { contentDescription = "$speciesName · $stageName" }
    ) {
        // growth.value is read inside the draw lambda, so each animation frame redraws the canvas
        // with the current scale.
        drawBotanical(
            speciesId = safeSpecies,
            stage = safeStage,
            swayDegrees = sway,
            growthScale = growth.value
        )
    }
}

/**
 * Public drawing routine that any DrawScope can call directly, so it repeats the species fallback
 * and the stage clamp itself. It maps the 260-unit design square onto the canvas using the smaller
 * of the two axis ratios and centres the leftover space. For example, a 520 by 390 canvas gives
 * scale min(2, 1.5) = 1.5, a 390-unit square, dx = (520 - 390) / 2 = 65 and dy = 0.
 */
fun DrawScope.drawBotanical(
    speciesId: String,
    stage: Int,
    swayDegrees: Float = 0f,
    growthScale: Float = 1f
) {
    val species = if (speciesId in BotanicalSpecies) speciesId else "sunflower"
    val safeStage = stage.coerceIn(0, 4)
    // Taking the minimum keeps the whole 260-unit square visible on non-square canvases; the
    // longer axis gets the margin.
    val scale = minOf(size.width / 260f, size.height / 260f)
    withTransform({
        val dx = (size.width - 260f * scale) / 2f
        val dy = (size.height - 260f * scale) / 2f
        translate(dx, dy)
        scale(scale, scale, pivot = Offset.Zero)
        // Applied after the scale, so the extra shift of 10 is in design units rather than pixels.
        translate(left = 10f)
    }) {
        // The ground shadow goes first so the pot paints over it.
        drawOval(Color(0xFFB5A78A).copy(alpha = 0.19f), Offset(57f, 237f), Size(129f, 12f))
        plantPot(species)
        // Both sway and growth pivot on (120, 201), the centre of the soil surface. The plant's
        // base stays put while its top swings and grows; rotate takes degrees and positive values
        // turn clockwise.
        withTransform({
            rotate(swayDegrees, pivot = Offset(120f, 201f))
            scale(growthScale, growthScale, pivot = Offset(120f, 201f))
        }) {
            // Seed and sprout stages are shared across species. Stages 2 to 4 go to the species
            // function, and sunflower takes the else branch.
            when (safeStage) {
                0 -> seedIllustration(species)
                1 -> sproutIllustration(species)
                else -> when (species) {
                    "mint" -> mintIllustration(safeStage)
                    "hydrangea" -> hydrangeaIllustration(safeStage)
                    "lavender" -> lavenderIllustration(safeStage)
                    "rose" -> roseIllustration(safeStage)
                    "daisy" -> daisyIllustration(safeStage)
                    "tulip" -> tulipIllustration(safeStage)
                    "strawberry" -> strawberryIllustration(safeStage)
                    "monstera" -> monsteraIllustration(safeStage)
                    "cactus" -> cactusIllustration(safeStage)
                    else -> sunflowerIllustration(safeStage)
                }
            }
        }
        // The front lip of the soil is painted over the base of the plant.
        botanicalPath(
            fill = Color(0xFFDDC39A),
            outline = PlantInk,
            width = 2.5f
        ) {
            // The upper edge follows the front arc of the rim oval at y 201, and the shape closes
            // along a lower arc at y 212. This hides stems where they enter the soil.
            moveTo(69f, 201f)
            cubicTo(91f, 216f, 149f, 216f, 171f, 201f)
            lineTo(168f, 212f)
            cubicTo(143f, 226f, 96f, 226f, 72f, 212f)
            close()
        }
        // A short darker mark drawn on top of the soil lip.
        drawLine(Color(0xFFA48A66), Offset(82f, 216f), Offset(99f, 220f), 1.3f, StrokeCap.Round)
    }
}

/**
 * Builds a Path from the caller's lambda, fills it, then strokes the same path with round caps and
 * joins. The fill goes first so the outline, which is centred on the edge, stays fully visible.
 */
private fun DrawScope.botanicalPath(
    fill: Color,
    outline: Color = PlantInk,
    width: Float = 2.6f,
    path: Path.() -> Unit
) {
    val shape = Path().apply(path)
    drawPath(shape, fill)
    drawPath(
        shape,
        outline,
        style = Stroke(width = width, cap = StrokeCap.Round, join = StrokeJoin.Round)
    )
}

/**
 * Draws an open polyline through two or three points; a null end is dropped by listOfNotNull,
 * giving a single segment. An ink stroke 2 units wider goes down first, then the coloured stroke
 * on top, which leaves a 1-unit ink edge on each side. For example, width 5 gives a 7-unit ink
 * stroke under a 5-unit green one.
 */
private fun DrawScope.branch(
    start: Offset,
    middle: Offset,
    end: Offset? = null,
    color: Color = LeafDark,
    width: Float = 5f
) {
    val points = listOfNotNull(start, middle, end)
    val stem = Path().apply {
        moveTo(points.first().x, points.first().y)
        points.drop(1).forEach { lineTo(it.x, it.y) }
    }
    drawPath(
        stem,
        PlantInk,
        style = Stroke(width = width + 2f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    )
    drawPath(
        stem,
        color,
        style = Stroke(width = width, cap = StrokeCap.Round, join = StrokeJoin.Round)
    )
}

/**
 * Draws a leaf pointing straight up from (centerX, baseY) with its tip at baseY - length, then
 * rotates it by angle degrees about the base. Negative angles lean it left and positive angles
 * lean it right. The leaf is filled, outlined, given a midrib and, when long enough, three pairs
 * of side veins.
 */
private fun DrawScope.botanicalLeaf(
    centerX: Float,
    baseY: Float,
    angle: Float,
    length: Float,
    width: Float,
    color: Color = LeafGreen,
    serrated: Boolean = false
) {
    withTransform({ rotate(angle, pivot = Offset(centerX, baseY)) }) {
        val leaf = Path().apply {
            moveTo(centerX, baseY)
            // The serrated outline is a zigzag of lines alternating between outer points and inner
            // notches up the left side, to the tip and down the right side. It stays within about
            // 0.52 of width from the centre line.
            if (serrated) {
                lineTo(centerX - width * 0.36f, baseY - length * 0.18f)
                lineTo(centerX - width * 0.22f, baseY - length * 0.23f)
                lineTo(centerX - width * 0.52f, baseY - length * 0.37f)
                lineTo(centerX - width * 0.34f, baseY - length * 0.43f)
                lineTo(centerX - width * 0.50f, baseY - length * 0.58f)
                lineTo(centerX - width * 0.31f, baseY - length * 0.62f)
                lineTo(centerX - width * 0.33f, baseY - length * 0.76f)
                lineTo(centerX - width * 0.14f, baseY - length * 0.78f)
                lineTo(centerX, baseY - length)
                lineTo(centerX + width * 0.17f, baseY - length * 0.78f)
                lineTo(centerX + width * 0.35f, baseY - length * 0.76f)
                lineTo(centerX + width * 0.31f, baseY - length * 0.61f)
                lineTo(centerX + width * 0.51f, baseY - length * 0.56f)
                lineTo(centerX + width * 0.35f, baseY - length * 0.43f)
                lineTo(centerX + width * 0.51f, baseY - length * 0.37f)
                lineTo(centerX + width * 0.23f, baseY - length * 0.23f)
                lineTo(centerX + width * 0.35f, baseY - length * 0.17f)
            } else {
                // The smooth outline is two cubic curves, up the left to the tip and back down the
                // right, with near-mirrored control points.
                cubicTo(
                    centerX - width * 0.72f,
                    baseY - length * 0.18f,
                    centerX - width * 0.58f,
                    baseY - length * 0.70f,
                    centerX,
                    baseY - length
                )
                cubicTo(
                    centerX + width * 0.57f,
                    baseY - length * 0.68f,
                    centerX + width * 0.73f,
                    baseY - length * 0.17f,
                    centerX,
                    baseY
                )
            }
            // The path is closed so the fill and the outline meet back at the base.
            close()
        }
        drawPath(leaf, color)
        drawPath(
            leaf,
            PlantInk,
            style = Stroke(width = 2.1f, cap = StrokeCap.Round, join = StrokeJoin.Round)
        )
        // The midrib starts 3 units above the base and stops at 86% of the length, short of the
        // tip.
        drawLine(
            PlantInk.copy(alpha = 0.55f),
            Offset(centerX, baseY - 3f),
            Offset(centerX, baseY - length * 0.86f),
            1.2f,
            StrokeCap.Round
        )
        // Side veins appear only when length is strictly greater than 28. For example, the
        // sprout's 28-unit leaf gets none, while its 29-unit leaf gets them.
        if (length > 28f) {
            listOf(0.30f, 0.50f, 0.67f).forEach { ratio ->
                val y = baseY - length * ratio
                // Veins at the upper ratio (0.67) are shorter. A leaf 36 wide gets 10.8-unit veins
                // at 0.30 and 0.50 but 8.28-unit veins at 0.67; each vein also rises 12% of the
                // length.
                val vein = width * if (ratio > 0.6f) 0.23f else 0.30f
                drawLine(
                    PlantInk.copy(alpha = 0.35f),
                    Offset(centerX, y),
                    Offset(centerX - vein, y - length * 0.12f),
                    1f
                )
                drawLine(
                    PlantInk.copy(alpha = 0.35f),
                    Offset(centerX, y),
                    Offset(centerX + vein, y - length * 0.12f),
                    1f
                )
            }
        }
    }
}

/**
 * Draws the pot, rim, soil and emblem beneath the plant. Its colour is chosen by species, and
 * sunflower, cactus and any other id fall to the else branch.
 */
private fun DrawScope.plantPot(species: String) {
    val potColor = when (species) {
        "hydrangea" -> Color(0xFFA8BAB8)
        "lavender" -> Color(0xFFBFB0BE)
        "rose" -> Color(0xFFC99F92)
        "daisy" -> Color(0xFFA8BAB8)
        "tulip" -> Color(0xFFBFB0BE)
        "strawberry" -> Color(0xFFC99F92)
        "mint" -> Color(0xFFACB69A)
        "monstera" -> Color(0xFFACB69A)
        else -> Color(0xFFCEA27D)
    }
    // A trapezoid from the rim corners at y 199 down to a narrower base whose bottom bulges
    // through a quadratic curve.
    val pot = Path().apply {
        moveTo(74f, 199f)
        lineTo(83f, 235f)
        quadraticBezierTo(120f, 250f, 157f, 235f)
        lineTo(166f, 199f)
        close()
    }
    // addPath copies the prebuilt pot shape into the path that botanicalPath fills and outlines.
    botanicalPath(potColor, width = 3f) { addPath(pot) }
    // Highlight stroke, rim and soil surface.
    drawLine(Color.White.copy(alpha = 0.26f), Offset(90f, 220f), Offset(94f, 233f), 3f, StrokeCap.Round)
    // The rim oval is filled and outlined first; the darker inset oval drawn over it forms the
    // soil surface.
    drawOval(Color(0xFFDDC39A), Offset(67f, 187f), Size(106f, 29f))
    drawOval(PlantInk, Offset(67f, 187f), Size(106f, 29f), style = Stroke(2.8f))
    drawOval(Color(0xFF887253), Offset(75f, 192f), Size(90f, 19f))
    // Four fixed speckles scattered on the soil.
    listOf(Offset(91f, 199f), Offset(141f, 199f), Offset(105f, 204f), Offset(154f, 202f)).forEach {
        drawCircle(Color(0xFFB49A70), 1.5f, it)
    }
    // Small leaf emblem on the front of the pot.
    botanicalLeaf(120f, 237f, 25f, length = 15f, width = 10f, color = Color(0xFFD8D6B3))
}

/**
 * Stage 0 artwork: a bulb for tulip, a single seed tilted 32 degrees for sunflower, and three
 * small seeds for every other species. The soil line at the end is drawn in all three cases.
 */
private fun DrawScope.seedIllustration(species: String) {
    if (species == "tulip") {
        botanicalPath(fill = Color(0xFFCEB68E), outline = PlantInk, width = 2f) {
            moveTo(119f, 174f)
            cubicTo(116f, 185f, 102f, 190f, 106f, 198f)
            quadraticBezierTo(119f, 207f, 134f, 198f)
            cubicTo(138f, 190f, 125f, 184f, 119f, 174f)
            close()
        }
        drawLine(Color(0xFF9A805F), Offset(119f, 184f), Offset(116f, 199f), 1.6f)
    } else if (species == "sunflower") {
        // The rotation affects only the seed and its stripe, turning them about a point just above
        // the soil.
        withTransform({ rotate(32f, pivot = Offset(120f, 191f)) }) {
            botanicalPath(fill = Color(0xFF735E43), outline = PlantInk, width = 2f) {
                moveTo(120f, 177f)
                cubicTo(104f, 192f, 116f, 205f, 122f, 201f)
                cubicTo(132f, 198f, 132f, 187f, 120f, 177f)
                close()
            }
            drawLine(Color(0xFFE5D1AC), Offset(120f, 185f), Offset(123f, 197f), 2f, StrokeCap.Round)
        }
    } else {
        // Each seed is an oval centred on its point. Mint seeds are 5 tall instead of 8, and only
        // the first seed gets a highlight dot.
        listOf(Offset(112f, 192f), Offset(127f, 196f), Offset(125f, 183f)).forEachIndexed { index, seed ->
            drawOval(
                Color(0xFFAC8D62),
                Offset(seed.x - 3f, seed.y - 4f),
                Size(6f, if (species == "mint") 5f else 8f)
            )
            drawOval(
                PlantInk,
                Offset(seed.x - 3f, seed.y - 4f),
                Size(6f, if (species == "mint") 5f else 8f),
                style = Stroke(1.5f)
            )
            if (index == 0) {
                drawCircle(Color(0xFFE6D1AE), 1f, Offset(seed.x, seed.y - 2f))
            }
        }
    }
    // Drawn for every species, after the seeds, so it sits in front of them.
    drawLine(Color(0xFFC4AF86), Offset(113f, 201f), Offset(134f, 203f), 2f, StrokeCap.Round)
}

/**
 * Stage 1 artwork. Cactus draws a small pad and tulip draws two leaves straight from the soil,
 * each returning early. Every other species gets a bent stem with two leaves, and mint adds a
 * small serrated tip.
 */
private fun DrawScope.sproutIllustration(species: String) {
    if (species == "cactus") {
        cactusPad(120f, 185f, 13f, 24f)
        return
    }
    if (species == "tulip") {
        botanicalLeaf(120f, 202f, -10f, 52f, 15f, LeafGreen)
        botanicalLeaf(120f, 202f, 30f, 38f, 12f, LeafLight)
        return
    }
    branch(Offset(120f, 202f), Offset(117f, 178f), Offset(120f, 165f), width = 3f)
    // These two leaves are 28 and 29 long, so only the second gets side veins, because of the
    // length > 28 rule in botanicalLeaf.
    botanicalLeaf(119f, 177f, -54f, 28f, 18f, LeafLight)
    botanicalLeaf(120f, 171f, 50f, 29f, 18f, LeafGreen)
    if (species == "mint") {
        botanicalLeaf(120f, 165f, -8f, 14f, 9f, LeafLight, serrated = true)
    }
}

/**
 * Sunflower for stages 2 to 4. The stem top is at y 123 for stage 2 and y 73 afterwards, with
 * leaves added as the stage rises.
 */
private fun DrawScope.sunflowerIllustration(stage: Int) {
    val head = if (stage == 2) 123f else 73f
    branch(Offset(120f, 201f), Offset(118f, 153f), Offset(122f, head), width = 6f)
    botanicalLeaf(118f, 172f, -57f, 53f, 36f)
    botanicalLeaf(120f, 149f, 60f, 55f, 36f, LeafLight)
    // Stage 2 ends with a small top leaf; later stages go on to add the upper leaf, then either a
    // bud or a head.
    if (stage == 2) {
        botanicalLeaf(121f, 130f, -34f, 26f, 20f, LeafLight)
        return
    }
    botanicalLeaf(121f, 120f, -59f, 40f, 27f, LeafDark)
    // Stage 3 adds a pair of small leaves and a closed bud with three ribs, then returns before
    // the flower head is drawn.
    if (stage == 3) {
        botanicalLeaf(122f, 91f, -48f, 27f, 16f, LeafDark)
        botanicalLeaf(123f, 92f, 49f, 27f, 16f, LeafGreen)
        botanicalPath(fill = LeafLight, width = 2.7f) {
            moveTo(122f, 88f)
            cubicTo(93f, 86f, 102f, 48f, 122f, 46f)
            cubicTo(146f, 51f, 147f, 82f, 122f, 88f)
            close()
        }
        drawLine(LeafDark, Offset(122f, 83f), Offset(121f, 55f), 2.4f, StrokeCap.Round)
        drawLine(LeafDark, Offset(114f, 79f), Offset(110f, 60f), 1.5f, StrokeCap.Round)
        drawLine(LeafDark, Offset(129f, 79f), Offset(133f, 60f), 1.5f, StrokeCap.Round)
        return
    }

    // The head centre sits one unit below the stem top at x 123, so the stem tip is hidden behind
    // the disc.
    val center = Offset(123f, 74f)
    // Fourteen petals are drawn as one shape rotated in steps of 360/14, about 25.7 degrees,
    // around the centre. Even and odd petals alternate between two yellows.
    repeat(14) { index ->
        withTransform({ rotate(index * 360f / 14f, pivot = center) }) {
            botanicalPath(fill = if (index % 2 == 0) Color(0xFFE2C36A) else Color(0xFFEBCF83), width = 2.1f) {
                moveTo(116f, 54f)
                cubicTo(107f, 44f, 113f, 22f, 123f, 19f)
                cubicTo(133f, 24f, 137f, 43f, 130f, 54f)
                close()
            }
        }
    }
    // The disc is drawn after all petals so it covers their inner ends.
    drawCircle(Color(0xFF95734A), 25f, center)
    drawCircle(PlantInk, 25f, center, style = Stroke(3f))
    drawCircle(Color(0xFFBB9560), 18f, center, style = Stroke(1.2f))
    // Ring r holds 6r dots at a distance of 6r units, with its start angle offset by 0.4r radians
    // to stagger the rings. That gives 6 + 12 + 18 = 36 dots, plus one at the centre. For example,
    // ring 2 places 12 dots 12 units out, the first at 0.8 radians.
    for (ring in 1..3) {
        val count = ring * 6
        repeat(count) { index ->
            val angle = index * 2 * PI / count + ring * 0.4
            drawCircle(
                Color(0xFFD5B575),
                1.5f,
                center + Offset((cos(angle) * ring * 6).toFloat(), (sin(angle) * ring * 6).toFloat())
            )
        }
    }
    drawCircle(Color(0xFFD5B575), 1.5f, center)
}

/**
 * Mint for stages 2 to 4. There is one main stem; from stage 3 a second stem carries more leaves,
 * and both stems end in flower spikes.
 */
private fun DrawScope.mintIllustration(stage: Int) {
    val spikeTop = if (stage >= 3) 65f else 117f
    branch(Offset(121f, 202f), Offset(114f, 151f), Offset(118f, spikeTop), width = 4f)
    // Stage 3 and up get three leaf pairs, higher up, instead of two.
    val pairY = if (stage >= 3) listOf(168f, 140f, 111f) else listOf(176f, 148f)
    // Pair lengths shrink by 5 per pair (43, 38, 33), and each leaf's width is 0.62 of its length.
    // The left leaf alternates shade by pair index, while the right leaf is always light and sits
    // 6 units higher.
    pairY.forEachIndexed { index, y ->
        val length = 43f - index * 5f
        botanicalLeaf(
            116f,
            y,
            -60f,
            length,
            length * 0.62f,
            if (index % 2 == 0) LeafGreen else LeafLight,
            serrated = true
        )
        botanicalLeaf(118f, y - 6f, 61f, length, length * 0.62f, LeafLight, serrated = true)
    }
    // Stage 2 ends with a single tip leaf and no spikes.
    if (stage < 3) {
        botanicalLeaf(118f, 124f, -22f, 25f, 15f, LeafGreen, serrated = true)
        return
    }

    // The right-hand stem, with its leaves and spike, appears from stage 3; the spikes flower only
    // at stage 4.
    branch(Offset(124f, 198f), Offset(161f, 149f), Offset(166f, 97f), width = 3.5f)
    botanicalLeaf(152f, 165f, -17f, 34f, 22f, LeafDark, serrated = true)
    botanicalLeaf(162f, 143f, 63f, 37f, 22f, LeafGreen, serrated = true)
    botanicalLeaf(165f, 120f, -49f, 29f, 20f, LeafLight, serrated = true)
    botanicalLeaf(118f, 88f, -53f, 27f, 17f, LeafGreen, serrated = true)
    botanicalLeaf(118f, 87f, 58f, 25f, 17f, LeafLight, serrated = true)
    mintSpike(118f, 69f, bloom = stage == 4)
    mintSpike(167f, 104f, bloom = stage == 4)
}

/**
 * Draws a spike at x with its bottom at y = bottom. A blooming spike has a 32-unit stalk and 5
 * tiers; a closed one has 17 units and 3 tiers, spaced 6.5 apart. Each tier is a pair of circles
 * offset by their own radius, so they meet at the stalk line. Bloom radii shrink 4, 3.65, 3.3,
 * 2.95, 2.6 up the spike.
 */
private fun DrawScope.mintSpike(x: Float, bottom: Float, bloom: Boolean) {
    branch(Offset(x, bottom), Offset(x, bottom - if (bloom) 32f else 17f), width = 2f)
    val tiers = if (bloom) 5 else 3
    repeat(tiers) { tier ->
        val y = bottom - tier * 6.5f
        val radius = if (bloom) 4f - tier * 0.35f else 3f - tier * 0.3f
        listOf(-1f, 1f).forEach { direction ->
            val center = Offset(x + direction * radius, y)
            drawCircle(if (bloom) Color(0xFFC9BCD3) else Color(0xFFB9BE95), radius, center)
            drawCircle(PlantInk.copy(alpha = 0.8f), radius, center, style = Stroke(1.1f))
            if (bloom) {
                drawCircle(Color(0xFFF4EBD8), 1.1f, center)
            }
        }
    }
}

/**
 * Hydrangea for stages 2 to 4. The stem top is at y 128 for stage 2 and y 92 later. Side branches
 * with leaves appear from stage 3, and each branch ends in a cluster.
 */
private fun DrawScope.hydrangeaIllustration(stage: Int) {
    val head = if (stage == 2) 128f else 92f
    branch(Offset(121f, 202f), Offset(122f, 149f), Offset(117f, head), width = 5f)
    botanicalLeaf(120f, 180f, -53f, 57f, 40f, LeafDark, serrated = true)
    botanicalLeaf(123f, 172f, 58f, 59f, 43f, LeafGreen, serrated = true)
    // Stage 2 stops after two extra leaves, with no side branches or clusters.
    if (stage == 2) {
        botanicalLeaf(121f, 143f, -28f, 32f, 25f, LeafLight, serrated = true)
        botanicalLeaf(122f, 141f, 39f, 34f, 24f, LeafGreen, serrated = true)
        return
    }
    branch(Offset(122f, 162f), Offset(82f, 123f), width = 3f)
    branch(Offset(123f, 154f), Offset(157f, 116f), width = 3f)
    botanicalLeaf(90f, 141f, -68f, 39f, 31f, LeafLight, serrated = true)
    botanicalLeaf(151f, 141f, 66f, 40f, 30f, LeafDark, serrated = true)
    // Cluster centres sit near the branch ends. Stage 3 draws small green bud clusters; stage 4
    // draws larger blooming clusters, for example radius 37 instead of 23 for the top one.
    if (stage == 3) {
        hydrangeaCluster(117f, 91f, 23f, false)
        hydrangeaCluster(81f, 120f, 16f, false)
        hydrangeaCluster(159f, 114f, 17f, false)
    } else {
        hydrangeaCluster(115f, 78f, 37f, true)
        hydrangeaCluster(78f, 117f, 29f, true)
        hydrangeaCluster(156f, 109f, 34f, true)
    }
}

/**
 * Draws a filled, outlined disc and then 17 florets on it. There is one at the centre, a ring of 6
 * at 0.34 of the radius and a ring of 10 at 0.68, with start angles 0.35 and 0.70 radians. For
 * example, radius 37 puts the rings about 12.6 and 25.2 units out.
 */
private fun DrawScope.hydrangeaCluster(x: Float, y: Float, radius: Float, bloom: Boolean) {
    drawCircle(if (bloom) Color(0xFF99ABC1) else Color(0xFFB4C39D), radius, Offset(x, y))
    drawCircle(PlantInk, radius, Offset(x, y), style = Stroke(2.2f))
    val florets = buildList {
        add(Offset(x, y))
        repeat(2) { ring ->
            val amount = if (ring == 0) 6 else 10
            repeat(amount) { index ->
                val angle = index * 2 * PI / amount + (ring + 1) * 0.35
                add(
                    Offset(
                        x + (cos(angle) * radius * (ring + 1) * 0.34f).toFloat(),
                        y + (sin(angle) * radius * (ring + 1) * 0.34f).toFloat()
                    )
                )
            }
        }
    }
    // A blooming floret is four petal circles a quarter turn apart, rotated 0.25 radians, with a
    // cream centre dot; its petal colour cycles through three shades by index mod 3. A bud floret
    // is a single circle, lighter on every third index.
    florets.forEachIndexed { index, center ->
        if (bloom) {
            val petalRadius = radius * 0.17f
            listOf(Color(0xFFB7C8D2), Color(0xFFAABBD0), Color(0xFFC7C8DC))[index % 3].let { petal ->
                repeat(4) { petalIndex ->
                    val angle = petalIndex * PI / 2 + 0.25
                    drawCircle(
                        petal,
                        petalRadius,
                        center + Offset(
                            (cos(angle) * petalRadius * 0.82f).toFloat(),
                            (sin(angle) * petalRadius * 0.82f).toFloat()
                        )
                    )
                    // Each petal is outlined straight after it is filled, so the next petal covers
                    // part of the previous outline and the petals look layered.
                    drawCircle(Color(0xFF788694), petalRadius, center + Offset((cos(angle) * petalRadius * 0.82f).toFloat(), (sin(angle) * petalRadius * 0.82f).toFloat()), style = Stroke(1.1f))
                }
            }
            drawCircle(Color(0xFFE9DEB5), 1.8f, center)
        } else {
            val color = if (index % 3 == 0) Color(0xFFCACFAD) else Color(0xFFA4B688)
            drawCircle(color, radius * 0.17f, center)
            drawCircle(Color(0xFF7A8F69), radius * 0.17f, center, style = Stroke(1.1f))
        }
    }
}

/**
 * Lavender for stages 2 to 4. There are three stems at stage 2 and five later, all rising from
 * (120, 203) through a bend at y 143 halfway across, each with three leaf pairs. From stage 3 each
 * stem tip carries a column of buds or flowers.
 */
private fun DrawScope.lavenderIllustration(stage: Int) {
    val stems = if (stage == 2) {
        listOf(Offset(102f, 140f), Offset(127f, 124f), Offset(143f, 151f))
    } else {
        listOf(
            Offset(76f, 95f),
            Offset(102f, 64f),
            Offset(125f, 43f),
            Offset(149f, 70f),
            Offset(170f, 105f)
        )
    }
    stems.forEachIndexed { index, end ->
        val base = Offset(120f, 203f)
        val knuckle = Offset((base.x + end.x) / 2f, 143f)
        branch(base, knuckle, end, width = 2.5f)
        repeat(3) { pair ->
            val rawY = 180f - pair * 18f
            // Leaf pairs are placed on the straight line from the base to the stem end, not on the
            // bent branch. For example, for end (125, 43) the first pair has rawY 180, so progress
            // = 23/160 ≈ 0.144 and x ≈ 120.7.
            val progress = (203f - rawY) / (203f - end.y)
            val x = 120f + (end.x - 120f) * progress
            val length = 29f - pair * 3f
            // Left leaves tilt 3 degrees further per stem index; right leaves stay at 48 degrees.
            // Both shrink by 3 per pair.
            botanicalLeaf(x, rawY, -44f + index * 3f, length, 7f, LeafDark)
            botanicalLeaf(x, rawY - 3f, 48f, 27f - pair * 3f, 7f, LeafLight)
        }
        if (stage >= 3) {
            // Stage 4 has 7 tiers of flowers that shrink from radius 5 by 0.25 per tier; stage 3
            // has 4 tiers of buds at radius 3.3. Tiers start 25 below the stem end and climb 5
            // units each.
            val count = if (stage == 4) 7 else 4
            repeat(count) { bud ->
                val y = end.y + 25f - bud * 5f
                val radius = if (stage == 4) 5f - bud * 0.25f else 3.3f
                listOf(-1f, 1f).forEach { direction ->
                    val center = Offset(end.x + direction * radius * 0.65f, y)
                    val color = if (stage == 4) {
                        // Indexing by (index + bud) mod 3 starts each stem on a different shade,
                        // so neighbouring stems do not match tier for tier.
                        listOf(Color(0xFFB4A0C8), Color(0xFF9F91B8), Color(0xFFC4B4D1))[(index + bud) % 3]
                    } else {
                        Color(0xFFB2B89A)
                    }
                    drawOval(color, center - Offset(radius, 3.4f), Size(radius * 2f, 6.8f))
                    drawOval(
                        PlantInk.copy(alpha = 0.75f),
                        center - Offset(radius, 3.4f),
                        Size(radius * 2f, 6.8f),
                        style = Stroke(1f)
                    )
                }
            }
        }
    }
}

/**
 * Rose for stages 2 to 4: a main stem and a right side stem, shorter at stage 2, with three
 * serrated leaf pairs. Stage 2 adds a small leaf; stages 3 and 4 add a bloom at each stem tip.
 */
private fun DrawScope.roseIllustration(stage: Int) {
    val head = if (stage == 2) 126f else 78f
    branch(Offset(120f, 202f), Offset(121f, 145f), Offset(125f, head), width = 4.5f)
    branch(Offset(122f, 146f), Offset(158f, 126f), Offset(170f, if (stage == 2) 113f else 92f), width = 3f)
    listOf(Offset(117f, 172f), Offset(121f, 137f), Offset(156f, 132f)).forEach { leaf ->
        botanicalLeaf(leaf.x, leaf.y, -58f, 34f, 23f, LeafGreen, serrated = true)
        botanicalLeaf(leaf.x, leaf.y - 4f, 43f, 29f, 20f, LeafLight, serrated = true)
    }
    // Two small dark triangles attached to the stem, one low and one high.
    botanicalPath(LeafDark, width = 1.5f) { moveTo(119f, 184f); lineTo(111f, 178f); lineTo(119f, 178f); close() }
    botanicalPath(LeafDark, width = 1.5f) { moveTo(124f, 112f); lineTo(132f, 106f); lineTo(124f, 106f); close() }
    if (stage == 2) {
        botanicalLeaf(126f, 131f, -12f, 26f, 17f, LeafLight, serrated = true)
        return
    }

    // A shared open flag picks closed buds (radius 12 and 9) at stage 3 or open blooms (radius 30
    // and 21) at stage 4.
    roseBloom(125f, 68f, if (stage == 4) 30f else 12f, stage == 4)
    roseBloom(173f, 88f, if (stage == 4) 21f else 9f, stage == 4)
}

/**
 * Draws a rose centred on (x, y). Two sepals start at the bottom edge, y + radius. A closed bud is
 * a teardrop with one line. An open bloom is six overlapping circles at 60-degree steps, each 0.43
 * of the radius from the centre with radius 0.62 of it, covered by a centre petal and a curl
 * stroke. For example, radius 30 gives 18.6-unit circles 12.9 units out.
 */
private fun DrawScope.roseBloom(x: Float, y: Float, radius: Float, open: Boolean) {
    botanicalLeaf(x, y + radius, -46f, radius * 0.72f, radius * 0.37f, LeafDark)
    botanicalLeaf(x, y + radius, 50f, radius * 0.72f, radius * 0.37f, LeafDark)
    if (!open) {
        botanicalPath(fill = Color(0xFFC78F91), width = 2f) {
            moveTo(x, y + radius)
            cubicTo(x - radius * 1.5f, y + radius * 0.4f, x - radius, y - radius, x, y - radius)
            cubicTo(x + radius, y - radius, x + radius * 1.5f, y + radius * 0.4f, x, y + radius)
            close()
        }
        // The line runs from above the centre to below it, marking the fold of the closed bud.
        drawLine(Color(0xFF9F6F76), Offset(x - 3f, y - radius * 0.5f), Offset(x + 2f, y + radius * 0.65f), 1.5f)
        return
    }

    // Circles alternate between two shades by even and odd index; each is outlined right after its
    // fill so the later circles overlap the earlier ones.
    repeat(6) { petal ->
        val angle = petal * PI / 3.0
        val center = Offset(x + (cos(angle) * radius * 0.43).toFloat(), y + (sin(angle) * radius * 0.43).toFloat())
        drawCircle(if (petal % 2 == 0) Color(0xFFD3A0A1) else Color(0xFFC18B92), radius * 0.62f, center)
        drawCircle(PlantInk, radius * 0.62f, center, style = Stroke(1.8f))
    }
    botanicalPath(fill = Color(0xFFDAA8A6), width = 1.8f) {
        moveTo(x - radius * 0.55f, y + 2f)
        quadraticBezierTo(x - radius * 0.5f, y - radius * 0.65f, x + radius * 0.25f, y - radius * 0.45f)
        quadraticBezierTo(x + radius * 0.70f, y, x + radius * 0.27f, y + radius * 0.45f)
        quadraticBezierTo(x - radius * 0.40f, y + radius * 0.65f, x - radius * 0.55f, y + 2f)
        close()
    }
    // An open curl stroke over the centre petal; it is left unfilled, so only the line shows.
    drawPath(
        Path().apply {
            moveTo(x - radius * 0.35f, y + 3f)
            quadraticBezierTo(x, y - radius * 0.43f, x + radius * 0.27f, y)
            quadraticBezierTo(x + radius * 0.18f, y + radius * 0.30f, x - 2f, y + 2f)
        },
        Color(0xFF906B73),
        style = Stroke(1.7f, cap = StrokeCap.Round)
    )
}

/**
 * Daisy for stages 2 to 4. There are two stems at stage 2 and three later, each with a stem leaf
 * that alternates side by index. Two base leaves are drawn last, over the stem bottoms.
 */
private fun DrawScope.daisyIllustration(stage: Int) {
    val flowerCenters = if (stage == 2) {
        listOf(Offset(111f, 132f), Offset(141f, 154f))
    } else {
        listOf(Offset(82f, 109f), Offset(123f, 69f), Offset(166f, 123f))
    }
    flowerCenters.forEachIndexed { index, center ->
        branch(Offset(120f, 202f), Offset((120f + center.x) / 2f, 163f), center, width = 2.8f)
        // Each stem leaf starts 8 units further right and 13 units higher than the previous one.
        // Even indices lean left at -59 degrees and odd ones lean right at 57.
        botanicalLeaf(113f + index * 8f, 179f - index * 13f, if (index % 2 == 0) -59f else 57f, 38f, 15f, LeafGreen, serrated = true)
        when (stage) {
            // Stage 2 shows stems and leaves only.
            2 -> Unit
            3 -> {
                drawOval(Color(0xFFC8CD9C), center - Offset(8f, 12f), Size(16f, 21f))
                drawOval(PlantInk, center - Offset(8f, 12f), Size(16f, 21f), style = Stroke(2f))
                botanicalLeaf(center.x, center.y + 8f, -26f, 15f, 8f, LeafDark)
            }
            else -> daisyBloom(center, radius = if (index == 1) 25f else 19f)
        }
    }
    botanicalLeaf(119f, 201f, -43f, 46f, 17f, LeafLight, serrated = true)
    botanicalLeaf(123f, 201f, 48f, 43f, 16f, LeafGreen, serrated = true)
}

/**
 * Draws twelve white petals 30 degrees apart around center, then a yellow disc of 0.34 radius that
 * covers their inner ends. Each petal spans from radius down to 0.18 radius above the centre
 * before rotation.
 */
private fun DrawScope.daisyBloom(center: Offset, radius: Float) {
    repeat(12) { petal ->
        withTransform({ rotate(petal * 30f, pivot = center) }) {
            drawOval(Color(0xFFF1EAD6), center - Offset(radius * 0.19f, radius), Size(radius * 0.38f, radius * 0.82f))
            drawOval(
                PlantInk.copy(alpha = 0.8f),
                center - Offset(radius * 0.19f, radius),
                Size(radius * 0.38f, radius * 0.82f),
                style = Stroke(1.3f)
            )
        }
    }
    drawCircle(Color(0xFFDFC473), radius * 0.34f, center)
    drawCircle(PlantInk, radius * 0.34f, center, style = Stroke(1.8f))
    // Places five dots from integer maths. dot % 3 - 1 gives x steps -1, 0, 1, -1, 0 (times 3
    // units). dot / 3 gives rows 0 and 1, so y offsets are -1.6 and 2.4 units.
    repeat(5) { dot ->
        drawCircle(Color(0xFFA88D50), 1.1f, center + Offset((dot % 3 - 1) * 3f, (dot / 3 - 0.4f) * 4f))
    }
}

/**
 * Tulip for stages 2 to 4. There is one stem at stages 2 and 3 (ending at y 143 or 103) and three
 * at stage 4. Two long base leaves grow from 76 and 65 at stage 2 to 107 and 98 later. At stage 2
 * no flower is drawn, only the stem and leaves.
 */
private fun DrawScope.tulipIllustration(stage: Int) {
    val flowers = if (stage == 4) {
        listOf(Offset(93f, 102f), Offset(133f, 73f), Offset(165f, 119f))
    } else {
        listOf(Offset(124f, if (stage == 3) 103f else 143f))
    }
    flowers.forEach { flower ->
        branch(Offset(120f, 202f), Offset((flower.x + 120f) / 2f, 154f), flower, width = 4f)
    }
    botanicalLeaf(117f, 202f, -24f, if (stage == 2) 76f else 107f, 24f, LeafGreen)
    botanicalLeaf(124f, 202f, 31f, if (stage == 2) 65f else 98f, 24f, LeafLight)
    if (stage == 2) return
    // The colour list has three entries and there are never more than three flowers, so indexing
    // by flower index stays in range.
    flowers.forEachIndexed { index, flower ->
        val width = if (stage == 4) 22f else 12f
        val height = if (stage == 4) 42f else 27f
        // The cup starts 5 units below the stem end and rises on both sides to height. Two inward
        // curves between the sides form three tips, with the middle tip at 1.08 of the height.
        botanicalPath(fill = listOf(Color(0xFFD3A09F), Color(0xFFE1BC85), Color(0xFFB6AAC7))[index], width = 2.6f) {
            moveTo(flower.x, flower.y + 5f)
            cubicTo(flower.x - width, flower.y + 2f, flower.x - width, flower.y - height * 0.7f, flower.x - width, flower.y - height)
            quadraticBezierTo(flower.x - width * 0.4f, flower.y - height * 0.62f, flower.x, flower.y - height * 1.08f)
            quadraticBezierTo(flower.x + width * 0.45f, flower.y - height * 0.65f, flower.x + width, flower.y - height)
            cubicTo(flower.x + width, flower.y - height * 0.3f, flower.x + width * 0.7f, flower.y + 2f, flower.x, flower.y + 5f)
            close()
        }
        // An open stroke of petal-edge lines on the cup, with no fill.
        drawPath(
            Path().apply {
                moveTo(flower.x - width * 0.60f, flower.y - height * 0.70f)
                quadraticBezierTo(flower.x - width * 0.20f, flower.y - height * 0.35f, flower.x, flower.y + 1f)
                quadraticBezierTo(flower.x + width * 0.10f, flower.y - height * 0.40f, flower.x + width * 0.70f, flower.y - height * 0.78f)
            },
            PlantInk.copy(alpha = 0.5f),
            style = Stroke(1.5f)
        )
    }
}

/**
 * Strawberry for stages 2 to 4. Each plant point gets a stem and three serrated leaflets at -64, 0
 * and 64 degrees. From stage 3 two runners reach out to the sides, carrying a flower and a green
 * bud at stage 3 and fruit at stage 4.
 */
private fun DrawScope.strawberryIllustration(stage: Int) {
    val plants = if (stage == 2) {
        listOf(Offset(108f, 155f), Offset(143f, 161f))
    } else {
        listOf(Offset(85f, 140f), Offset(129f, 118f), Offset(165f, 145f))
    }
    plants.forEach { leaf ->
        branch(Offset(120f, 202f), leaf, width = 3f)
        botanicalLeaf(leaf.x, leaf.y, -64f, 30f, 25f, LeafGreen, serrated = true)
        botanicalLeaf(leaf.x, leaf.y, 0f, 35f, 27f, LeafLight, serrated = true)
        botanicalLeaf(leaf.x, leaf.y, 64f, 31f, 24f, LeafDark, serrated = true)
    }
    if (stage == 2) return
    branch(Offset(121f, 174f), Offset(87f, 163f), Offset(67f, 176f), width = 2.5f)
    branch(Offset(127f, 157f), Offset(155f, 163f), Offset(166f, 179f), width = 2.5f)
    if (stage == 3) {
        // The flower reuses daisyBloom at radius 13.
        daisyBloom(Offset(67f, 171f), 13f)
        drawCircle(Color(0xFFD6D5AC), 6f, Offset(166f, 177f))
        drawCircle(PlantInk, 6f, Offset(166f, 177f), style = Stroke(1.5f))
    } else {
        strawberryFruit(68f, 176f, 17f)
        strawberryFruit(168f, 177f, 15f)
        // The third fruit gets its own short stalk so it hangs below the leaf clusters.
        branch(Offset(123f, 168f), Offset(127f, 182f), width = 2f)
        strawberryFruit(128f, 182f, 12f)
    }
}

/**
 * Draws a fruit whose top, where the calyx sits, is at (x, y) and whose body hangs down to y + 1.6
 * times the radius. The seeds come in rows of 3, 2 and 1, and the calyx leaves are drawn last over
 * the top.
 */
private fun DrawScope.strawberryFruit(x: Float, y: Float, radius: Float) {
    botanicalPath(fill = Color(0xFFC67F79), width = 2f) {
        moveTo(x, y + radius * 1.6f)
        cubicTo(x - radius * 1.6f, y + radius * 0.3f, x - radius, y - radius * 0.4f, x, y)
        cubicTo(x + radius, y - radius * 0.4f, x + radius * 1.6f, y + radius * 0.3f, x, y + radius * 1.6f)
        close()
    }
    repeat(3) { row ->
        repeat(3 - row) { seed ->
            val sx = x + (seed - (2 - row) / 2f) * radius * 0.45f
            val sy = y + 5f + row * radius * 0.38f
            drawLine(Color(0xFFF1D99B), Offset(sx, sy), Offset(sx - 1f, sy + 3f), 1.5f, StrokeCap.Round)
        }
    }
    botanicalLeaf(x, y + 2f, -68f, radius * 0.75f, radius * 0.35f, LeafDark)
    botanicalLeaf(x, y + 2f, 0f, radius * 0.70f, radius * 0.35f, LeafGreen)
    botanicalLeaf(x, y + 2f, 68f, radius * 0.75f, radius * 0.35f, LeafDark)
}

/**
 * Monstera for stages 2 to 4. Two side stems carry leaves, which grow larger and gain holes from
 * stage 3. Stage 3 adds a central stem with a furled leaf, and stage 4 adds a full 73-unit leaf on
 * that stem.
 */
private fun DrawScope.monsteraIllustration(stage: Int) {
    branch(Offset(119f, 201f), Offset(106f, 145f), Offset(83f, 129f), width = 4f)
    branch(Offset(122f, 201f), Offset(139f, 156f), Offset(162f, 146f), width = 4f)
    monsteraLeaf(83f, 130f, -26f, if (stage == 2) 42f else 66f, stage >= 3)
    monsteraLeaf(162f, 147f, 28f, if (stage == 2) 39f else 58f, stage >= 3)
    if (stage >= 3) {
        branch(Offset(122f, 201f), Offset(123f, 128f), Offset(130f, 94f), width = 4f)
        if (stage == 3) {
            botanicalPath(LeafLight, width = 2.2f) {
                moveTo(129f, 111f); cubicTo(111f, 91f, 128f, 69f, 135f, 65f); cubicTo(146f, 88f, 137f, 99f, 129f, 111f); close()
            }
            drawLine(LeafDark, Offset(129f, 104f), Offset(135f, 75f), 1.7f)
        } else {
            monsteraLeaf(132f, 111f, 5f, 73f, true)
        }
    }
}

/**
 * Draws a leaf from its base at (x, y) up to a notched top at y - 0.82 of its length, rotated
 * about the base. radius, at 0.53 of the length, sets how far the lobes reach sideways. For
 * example, length 66 gives radius about 34.98.
 */
private fun DrawScope.monsteraLeaf(x: Float, y: Float, angle: Float, length: Float, fenestrated: Boolean) {
    withTransform({ rotate(angle, pivot = Offset(x, y)) }) {
        val radius = length * 0.53f
        val leaf = Path().apply {
            // EvenOdd makes the ovals added inside the outline act as holes, so both the fill and
            // the stroke leave them open.
            fillType = PathFillType.EvenOdd
            moveTo(x, y)
            cubicTo(x - radius * 1.55f, y - length * 0.23f, x - radius, y - length * 1.13f, x, y - length * 0.82f)
            cubicTo(x + radius, y - length * 1.13f, x + radius * 1.55f, y - length * 0.23f, x, y)
            close()
            // Four holes are added, two per side, at 0.40 of the radius from the midrib and at
            // 0.38 and 0.60 of the length up. Each is 0.088 of the length wide and 0.14 tall.
            if (fenestrated) {
                listOf(-1f, 1f).forEach { side ->
                    repeat(2) { hole ->
                        val holeX = x + side * radius * 0.40f
                        val holeY = y - length * (0.38f + hole * 0.22f)
                        addOval(
                            Rect(
                                holeX - length * 0.044f,
                                holeY - length * 0.09f,
                                holeX + length * 0.044f,
                                holeY + length * 0.05f
                            )
                        )
                    }
                }
            }
        }
        drawPath(leaf, LeafGreen)
        drawPath(leaf, PlantInk, style = Stroke(2f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        drawLine(PlantInk.copy(alpha = 0.7f), Offset(x, y - 3f), Offset(x, y - length * 0.77f), 1.5f)
        // Leaves with holes get three pale slits per side, each a thick light stroke with a thin
        // ink line on top. Plain leaves get two faint side veins instead.
        if (fenestrated) {
            listOf(-1f, 1f).forEach { side ->
                repeat(3) { vein ->
                    val sourceY = y - length * (0.21f + vein * 0.19f)
                    val endX = x + side * radius * (0.75f - vein * 0.08f)
                    val path = Path().apply {
                        moveTo(x + side * 4f, sourceY)
                        quadraticBezierTo(x + side * radius * 0.35f, sourceY - length * 0.06f, endX, sourceY - length * 0.13f)
                    }
                    drawPath(path, Color(0xFFDFE5C5), style = Stroke(width = if (vein == 2) 4f else 5f, cap = StrokeCap.Round))
                    drawPath(path, PlantInk.copy(alpha = 0.45f), style = Stroke(width = 1f, cap = StrokeCap.Round))
                }
            }
        } else {
            drawLine(
                PlantInk.copy(alpha = 0.35f),
                Offset(x, y - length * 0.34f),
                Offset(x - radius * 0.55f, y - length * 0.51f),
                1.1f
            )
            drawLine(
                PlantInk.copy(alpha = 0.35f),
                Offset(x, y - length * 0.44f),
                Offset(x + radius * 0.52f, y - length * 0.61f),
                1.1f
            )
        }
    }
}

/**
 * Cactus for stages 2 to 4. Stage 2 is one tall pad. Later stages add two tilted side arms, then a
 * pink bud at stage 3, or at stage 4 a top pad with two blooms.
 */
private fun DrawScope.cactusIllustration(stage: Int) {
    if (stage == 2) {
        cactusPad(120f, 171f, 27f, 47f)
        return
    }
    cactusPad(121f, 156f, 32f, 62f)
    // Each arm is rotated about a point near where it meets the main pad, so it leans outward
    // without leaving that junction.
    withTransform({ rotate(-29f, pivot = Offset(97f, 149f)) }) {
        cactusPad(79f, 127f, 23f, 37f)
    }
    withTransform({ rotate(28f, pivot = Offset(146f, 148f)) }) {
        cactusPad(164f, 122f, 22f, 36f)
    }
    if (stage == 3) {
        botanicalPath(fill = Color(0xFFC799A0), width = 2f) {
            moveTo(121f, 97f); cubicTo(105f, 88f, 112f, 73f, 121f, 70f); cubicTo(133f, 75f, 137f, 89f, 121f, 97f); close()
        }
    } else {
        // The second bloom at (177, 90) is placed off to the right, beside the right-hand arm.
        cactusPad(127f, 78f, 20f, 30f)
        cactusBloom(127f, 49f, 19f)
        cactusBloom(177f, 90f, 13f)
    }
}

/**
 * Draws an ellipse centred on (x, y) with radii rx and ry, plus a grid of 3 by 5 spine marks. Each
 * mark is a dot with two crossing lines. Columns sit at -0.53, 0 and 0.53 of rx, and rows step by
 * 0.30 of ry. For example, rx 32 and ry 62 give columns about ±16.96 and rows at 0, ±18.6 and
 * ±37.2.
 */
private fun DrawScope.cactusPad(x: Float, y: Float, rx: Float, ry: Float) {
    drawOval(Color(0xFF96AC83), Offset(x - rx, y - ry), Size(rx * 2f, ry * 2f))
    drawOval(PlantInk, Offset(x - rx, y - ry), Size(rx * 2f, ry * 2f), style = Stroke(2.6f))
    repeat(3) { column ->
        repeat(5) { row ->
            val px = x + (column - 1) * rx * 0.53f
            val py = y + (row - 2) * ry * 0.30f
            drawCircle(Color(0xFFDCE0AF), 2f, Offset(px, py))
            drawLine(PlantInk.copy(alpha = 0.7f), Offset(px - 2.3f, py - 1.3f), Offset(px + 2.3f, py + 1.3f), 1f)
            drawLine(PlantInk.copy(alpha = 0.7f), Offset(px - 1f, py + 2.3f), Offset(px + 1f, py - 2.3f), 1f)
        }
    }
}

/**
 * Draws seven petals, each an oval running from the centre out to radius above it, rotated in
 * steps of 360/7, about 51.4 degrees. Each petal is outlined before the next is filled, so petals
 * overlap, and the centre disc of 0.33 radius goes last.
 */
private fun DrawScope.cactusBloom(x: Float, y: Float, radius: Float) {
    repeat(7) { petal ->
        withTransform({ rotate(petal * 360f / 7f, pivot = Offset(x, y)) }) {
            drawOval(Color(0xFFD4A2AC), Offset(x - radius * 0.25f, y - radius), Size(radius * 0.50f, radius))
            drawOval(PlantInk, Offset(x - radius * 0.25f, y - radius), Size(radius * 0.50f, radius), style = Stroke(1.5f))
        }
    }
    drawCircle(Color(0xFFE8D391), radius * 0.33f, Offset(x, y))
    drawCircle(PlantInk, radius * 0.33f, Offset(x, y), style = Stroke(1.5f))
}
