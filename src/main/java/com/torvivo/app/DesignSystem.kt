/*
 * Defines the app's shared look for Jetpack Compose: fixed colors, the garden theme list, habit
 * icon and tint tables, and small composables reused across screens (cards, buttons, headers,
 * labels, empty states, a help dialog, settings rows, metrics). Three composition locals carry the
 * store, the weather and the current garden down the tree, so the composables below can read them
 * without parameters. SceneBanner stacks a daylight scene and an animated weather layer inside a
 * 2.88:1 box. drawSceneOverlay paints each theme's moving details in a 720×250 design space scaled
 * to the canvas. HabitGlyph resolves a habit name in a fixed order: a "cos:" name loads an image
 * through the store on the IO dispatcher, and any other name tries a bundled drawable, then a
 * vector icon, then the raw text.
 */
package com.torvivo.app

import androidx.annotation.DrawableRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.CleaningServices
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.Coffee
import androidx.compose.material.icons.outlined.DirectionsBike
import androidx.compose.material.icons.outlined.DirectionsRun
import androidx.compose.material.icons.outlined.Eco
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.FitnessCenter
import androidx.compose.material.icons.outlined.Headphones
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.LocalFlorist
import androidx.compose.material.icons.outlined.Luggage
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Redeem
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material.icons.outlined.SelfImprovement
import androidx.compose.material.icons.outlined.WaterDrop
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material3.TextButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.AlertDialog
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

/**
 * Fixed colors that stay the same under every theme; theme-dependent colors come from the
 * GardenPalette in LocalGarden instead.
 */
val Ink = Color(0xFF514331)
val Muted = Color(0xFF847A66)
val Paper = Color(0xFFF5EFDF)
val Coral = Color(0xFFAD7961)
val WoodDark = Color(0xFF93795C)
val DeepTeal = Color(0xFF2F5D57)
val Ivory = Color(0xFFFFFBEF)
val Sage = Color(0xFF6F7F66)
val Mist = Color(0xFFEFF2E8)
val Porcelain = Color(0xFFFFFCF5)
val Warning = Color(0xFFB0563F)
/**
 * Shape used only by premiumCard's border; WoodButton and WoodLabel each declare a local val with
 * the same name, which shadows this one inside them.
 */
val shape = RoundedCornerShape(20.dp)

/** A card surface: a soft top-to-bottom wash with a thin border, stronger when highlighted. */
fun Modifier.premiumCard(top: Color, bottom: Color, highlighted: Boolean): Modifier =
    background(Brush.verticalGradient(listOf(top, bottom)))
        .border(if (highlighted) 2.dp else 1.dp, if (highlighted) DeepTeal else Ink.copy(alpha = .12f), shape)

/** The times of day a habit can be kept at: key and label; "anytime" is the default. */
val periods = listOf("anytime" to "随时", "morning" to "早晨", "afternoon" to "午后", "evening" to "晚上")

/**
 * Twelve tints picked by habit index; HabitGlyph clamps the index into 0..11, so -3 takes the
 * first color and 40 takes the last.
 */
val HabitColors = listOf(
    Color(0xFFDCE3C8), Color(0xFFE9D9BB), Color(0xFFD4E2DD), Color(0xFFECE3BA),
    Color(0xFFE2D8CB), Color(0xFFD7DFCB), Color(0xFFE8CCD0), Color(0xFFCEDFE9),
    Color(0xFFDBD2E9), Color(0xFFECCDBF), Color(0xFFCCE5DC), Color(0xFFE6DBD4)
)

/**
 * Selectable glyph keys; each of the 24 has a vector in habitVector, and music, code, heart,
 * spark, pen and movie have no bundled drawable, so they show that vector. "sprout" is accepted by
 * both lookups but is not offered here.
 */
val HabitIconNames = listOf(
        "water","move","book","sun","moon","music","code","leaf","heart","coffee","spark","pen","gift","movie","meal","bike","camera","clean","fitness","fruit","meditate","travel","paint","clock"
)

/**
 * Null when no provider is set; SceneBanner then treats reduced motion as off, and HabitGlyph
 * never starts a load.
 */
val LocalAppStore = staticCompositionLocalOf<AppStore?> { null }

/** Nearby weather for the scene banner; null when nothing provides it. */
val LocalWeather = staticCompositionLocalOf<WeatherState?> { null }

/**
 * The first entry is the fallback for LocalGarden and for SceneBanner when a key is unknown. Keys
 * must match the strings that sceneResource and drawSceneOverlay compare against; "forest" has no
 * branch in sceneResource and gets the default scene.
 */
val GardenThemes = listOf(
    GardenPalette("forest", "林间晨光", "把日子种成喜欢的样子", Color(0xFF72834F), Color(0xFFDDE5CB), Paper, Color(0xFFDCE7DB)),
    GardenPalette("sunset", "麦田晚风", "风车慢慢转，日子慢慢丰收", Color(0xFF92734D), Color(0xFFEDDDC1), Color(0xFFF6ECDD), Color(0xFFECDBC3)),
    GardenPalette("rain", "雨后荷塘", "走过小石桥，听见新的生长", Color(0xFF607E76), Color(0xFFD9E4DB), Color(0xFFEEF0E5), Color(0xFFD3E2DF)),
    GardenPalette("coast", "海边灯塔", "把微小的坚持，交给远方的风", Color(0xFF62868F), Color(0xFFD5E5E7), Color(0xFFF2F0E5), Color(0xFFD9E8E8)),
    GardenPalette("snow", "雪山木屋", "一盏暖灯，等每一步抵达", Color(0xFF7B8891), Color(0xFFDCE3E7), Color(0xFFF0F0E8), Color(0xFFDAE3E8)),
    GardenPalette("orchard", "苹果果园", "认真照顾的小事，终会结果", Color(0xFF8B9260), Color(0xFFE1E6CB), Color(0xFFF5F0E1), Color(0xFFE4E8D5)),
    GardenPalette("balcony", "城市阳台", "在热闹的城市，种一角自己的绿", Color(0xFF9A7F76), Color(0xFFE8DCD5), Color(0xFFF4EDE5), Color(0xFFE5DCD9))
)

/**
 * Static local: providing a different palette recomposes the whole subtree below the provider, not
 * only the composables that read it.
 */
val LocalGarden = staticCompositionLocalOf { GardenThemes.first() }

/**
 * Strips a leading "preset:", so "preset:water" and "water" resolve alike; "leaf" and "sprout"
 * share one icon, and any other name, "cos:" names included, yields null.
 */
fun habitVector(name: String): ImageVector? = when (name.removePrefix("preset:")) {
    "water" -> Icons.Outlined.WaterDrop
    "move" -> Icons.Outlined.DirectionsRun
    "book" -> Icons.Outlined.MenuBook
    "sun" -> Icons.Outlined.WbSunny
    "moon" -> Icons.Outlined.Bedtime
    "music" -> Icons.Outlined.Headphones
    "code" -> Icons.Outlined.Code
    "leaf", "sprout" -> Icons.Outlined.Eco
    "heart" -> Icons.Outlined.FavoriteBorder
    "coffee" -> Icons.Outlined.Coffee
    "spark" -> Icons.Outlined.AutoAwesome
    "pen" -> Icons.Outlined.EditNote
    "gift" -> Icons.Outlined.Redeem
    "movie" -> Icons.Outlined.Movie
    "meal" -> Icons.Outlined.Restaurant
    "bike" -> Icons.Outlined.DirectionsBike
    "camera" -> Icons.Outlined.PhotoCamera
    "clean" -> Icons.Outlined.CleaningServices
    "fitness" -> Icons.Outlined.FitnessCenter
    "fruit" -> Icons.Outlined.LocalFlorist
    "meditate" -> Icons.Outlined.SelfImprovement
    "travel" -> Icons.Outlined.Luggage
    "paint" -> Icons.Outlined.Palette
    "clock" -> Icons.Outlined.Alarm
    else -> null
}

/**
 * Defaults to the current theme's paper color, so the grain follows the selected garden.
 */
@Composable
fun PaperTexture(modifier: Modifier = Modifier, color: Color = LocalGarden.current.paper) {
    // Remembered without keys and seeded with 19, so the same 2500 dots appear on every
    // recomposition and every launch.
    val dots = remember {
        val random = Random(19)
        // Each triple holds x and y as fractions in 0..1, plus a value that picks the dot color.
        List(2500) { Triple(random.nextFloat(), random.nextFloat(), random.nextFloat()) }
    }
    Canvas(modifier.background(color)) {
        // Fractions are multiplied by the current size, so the pattern stretches with the canvas.
        // A value above 0.6 (about 40% of dots) draws a faint white highlight, and the rest draw a
        // brown speck.
        dots.forEach { (x, y, value) ->
            drawCircle(
                color = if (value > 0.6f) Color.White.copy(alpha = .19f) else Color(0xFF897655).copy(alpha = .09f),
                radius = .45.dp.toPx(),
                center = Offset(x * size.width, y * size.height)
            )
        }
    }
}

@Composable
fun PaperCard(modifier: Modifier = Modifier, color: Color = Color(0xFFFFFAEB), content: @Composable ColumnScope.() -> Unit) {
    // Order matters: the shadow comes before the clip so it is drawn outside the rounded edge. The
    // clip precedes the fill so corners stay round. Padding is last, so the border sits on the
    // edge and the content is inset 16 dp.
    Column(
        modifier
            .shadow(3.dp, RoundedCornerShape(20.dp), spotColor = Ink.copy(alpha = .12f), ambientColor = Ink.copy(alpha = .12f))
            .clip(RoundedCornerShape(20.dp))
            .background(color)
            .border(1.8.dp, Color(0xFFB6A385).copy(alpha = .65f), RoundedCornerShape(20.dp))
            .padding(16.dp),
        content = content
    )
}

/**
 * The light variant uses a fixed tan with Ink text; otherwise the fill is the theme's green with
 * Ivory text.
 */
@Composable
fun WoodButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, icon: ImageVector? = null, light: Boolean = false) {
    val garden = LocalGarden.current
    val background = if (light) Color(0xFFD9BD91) else garden.green
    val content = if (light) Ink else Ivory
    val shape = RoundedCornerShape(14.dp)
    // When disabled, the shadow drops to 0 dp and the container fades to 40% alpha, while the 2 dp
    // Ink border stays; heightIn keeps at least 50 dp even for short text.
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 50.dp).shadow(if (enabled) 2.dp else 0.dp, shape, spotColor = Ink),
        enabled = enabled,
        shape = shape,
        colors = ButtonDefaults.buttonColors(containerColor = background, contentColor = content, disabledContainerColor = background.copy(.4f)),
        border = BorderStroke(2.dp, Ink.copy(alpha = .85f)),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp)
    ) {
        // The icon is decorative (null description); the 8 dp spacer separates it from the label
        // only when an icon is given.
        if (icon != null) {
            Icon(icon, null, Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(text, fontWeight = FontWeight.Bold, fontSize = 15.sp, textAlign = TextAlign.Center)
    }
}

@Composable
fun PageHeader(title: String, subtitle: String = "", content: (@Composable () -> Unit)? = null) {
    // The title column takes weight 1, so any trailing content keeps its own width at the right
    // edge.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 25.sp, fontWeight = FontWeight.ExtraBold, color = Ink)
            // A blank subtitle, including the default empty string, adds no second line or top
            // padding.
            if (subtitle.isNotBlank()) {
                Text(subtitle, color = Muted, fontSize = 12.sp, lineHeight = 19.sp, modifier = Modifier.padding(top = 5.dp))
            }
        }
        content?.invoke()
    }
}

@Composable
fun SectionTitle(title: String, subtitle: String? = null, content: (@Composable () -> Unit)? = null) {
    // A null subtitle becomes "" and is therefore hidden by PageHeader.
    PageHeader(title, subtitle.orEmpty(), content)
}

@Composable
fun WoodLabel(text: String, modifier: Modifier = Modifier) {
    // Clipping comes before the background, so the tan fill follows the 9 dp corners that the
    // border also uses.
    val shape = RoundedCornerShape(9.dp)
    Box(
        modifier.clip(shape).background(Color(0xFFDFC49D)).border(1.5.dp, WoodDark, shape).padding(horizontal = 13.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = Ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Maps a theme key to its full scene image; "forest" and any unknown key fall through to
 * garden_scene.
 */
@DrawableRes
fun sceneResource(theme: String): Int = when (theme) {
    "orchard" -> R.drawable.garden_orchard_scene
    "sunset" -> R.drawable.garden_wheat_scene
    "balcony" -> R.drawable.garden_balcony_scene
    "rain" -> R.drawable.garden_pond_scene
    "snow" -> R.drawable.garden_snow_scene
    "coast" -> R.drawable.garden_coast_scene
    else -> R.drawable.garden_scene
}

@Composable
fun SceneBanner(theme: String = LocalGarden.current.key, modifier: Modifier = Modifier) {
    // An unknown key falls back to the first palette for the sky color, while DaylightScene still
    // receives the raw theme string.
    val palette = GardenThemes.firstOrNull { it.key == theme } ?: GardenThemes.first()
    val daylight = rememberLocalDaylight()
    // Motion is reduced only when a store exists and its reduceMotion flag is true.
    val animatedPhase = rememberScenePhase(LocalAppStore.current?.reduceMotion == true)
    // Missing weather becomes "none" before it reaches the overlay.
    val weatherKind = LocalWeather.current?.visualKind ?: "none"
    // The 2.88 ratio equals 720/250, the design space used by drawSceneOverlay, so that space
    // scales evenly on both axes.
    Box(
        modifier
            .fillMaxWidth()
            .aspectRatio(2.88f)
            .clip(RoundedCornerShape(18.dp))
            .background(palette.sky)
    ) {
        // Drawn first, so the weather canvas after it paints on top of the scene.
        DaylightScene(theme, daylight, animatedPhase, Modifier.fillMaxSize())
        Canvas(Modifier.fillMaxSize()) {
            drawWeatherOverlay(weatherKind, animatedPhase, daylight)
        }
    }
}

/**
 * Every coordinate below is in a 720×250 design space: a 1440×500 px canvas scales both axes by 2.
 * One unit of phase gives one full sway cycle. The theme string is compared to GardenThemes keys;
 * unmatched keys draw nothing theme-specific.
 */
fun DrawScope.drawSceneOverlay(theme: String, phase: Float = 0f, daylight: SceneDaylight = SceneDaylight.DAY) {
    withTransform({ scale(size.width / 720f, size.height / 250f, Offset.Zero) }) {
        // Ranges over -1..1 once per unit of phase and drives the slow drift of ripples, snow, the
        // balcony sign and the boat.
        val sway = sin(phase * 2f * PI).toFloat()
        // windmill blades
        if (theme == "sunset") {
            // The whole windmill turns 360° per unit of phase about the hub at (160, 96).
            withTransform({ rotate(phase * 360f, Offset(160f, 96f)) }) {
                // One blade path is drawn four times, each turned a further 90° about the same
                // hub.
                repeat(4) { i ->
                    withTransform({ rotate(i * 90f, Offset(160f, 96f)) }) {
                        // Declared in the blade's unrotated position; the surrounding transforms
                        // place each copy.
                        val blade = Path().apply {
                            moveTo(156f, 89f); lineTo(101f, 34f); lineTo(116f, 23f); lineTo(166f, 86f); close()
                        }
                        // Fill first, then the Ink outline, so the stroke is not covered by the
                        // fill.
                        drawPath(blade, sceneTone(Color(0xFFF1E5C7), daylight))
                        drawPath(blade, sceneTone(Ink, daylight), style = Stroke(3.5f))
                        // Three slats step 10 right and 11 down along the blade.
                        repeat(3) { r ->
                            drawLine(sceneTone(Color(0xFFAD9370), daylight), Offset(112f + r * 10f, 43f + r * 11f), Offset(124f + r * 10f, 33f + r * 11f), strokeWidth = 2f)
                        }
                    }
                }
            }
            // Drawn after the blades, so the hub hides their inner ends.
            drawCircle(sceneTone(Color(0xFFA6875E), daylight), 10f, Offset(160f, 96f))
            drawCircle(sceneTone(Ink, daylight), 10f, Offset(160f, 96f), style = Stroke(3f))
        }

        // weather / water
        if (theme == "rain" || theme == "coast") repeat(5) { i ->
            val base = Offset((if (theme == "rain") 285f else 245f) + i * 74f, (if (theme == "rain") 218f else 182f) + (i % 2) * 17f)
            // Five ripples 74 units apart, starting at x 285 for rain and 245 for coast; odd
            // indices sit 17 lower. Sway moves the arc ends by up to 5 units and the dip by up to
            // 2.
            drawPath(Path().apply { moveTo(base.x - 18f + sway * 5f, base.y); quadraticBezierTo(base.x, base.y + 3f + sway * 2f, base.x + 21f + sway * 5f, base.y) }, sceneTone(Color(0xFF73968C), daylight).copy(alpha = .55f), style = Stroke(2f, cap = StrokeCap.Round))
        }
        // Three rows of four wave segments for the coast, rows 24 units apart and segments 89
        // apart.
        if (theme == "coast") repeat(3) { line -> repeat(4) { segment ->
            val lift = sin((phase * 4f + line * .23f + segment * .11f) * PI).toFloat()
            val x = 245f + segment * 89f + lift * 9f
            val y = 184f + line * 24f + lift * 1.5f
            // Alpha follows lift, ranging from .42 to .68.
            drawPath(Path().apply { moveTo(x - 19f, y); quadraticBezierTo(x, y + 3f, x + 19f, y) }, sceneTone(Color(0xFFE2E9D9), daylight).copy(alpha = .55f + lift * .13f), style = Stroke(2.2f, cap = StrokeCap.Round))
        } }
        // Three rain rings, each restarting four times per unit of phase and staggered by a third
        // of a cycle.
        if (theme == "rain") repeat(3) { i ->
            val p = (phase * 4f + i / 3f) % 1f
            // As p goes 0→1, width grows 7→39 and height 3→11, while x shifts -16 and y shifts -4;
            // the center stays fixed, e.g. ring 0 stays centered near (265.5, 221.5). Alpha fades
            // from .45 to 0.
            drawOval(sceneTone(Color(0xFF728F7C), daylight).copy(alpha = (1f - p) * .45f), Offset(262f + i * 89f - p * 16f, 220f - p * 4f), Size(7f + p * 32f, 3f + p * 8f), style = Stroke(1.3f))
        }

        // ambient motion
        when (theme) {
            "forest", "orchard" -> repeat(3) { i ->
                val progress = (phase + i * .31f) % 1f
                // Three leaves, one per 265-unit column starting at x 60, staggered by .31 of a
                // cycle. Each leaf falls from y 54 to 229 once per unit of phase, wobbling ±18
                // sideways.
                val x0 = 60f + i * 265f + sin(progress * PI * 2).toFloat() * 18f
                val y0 = 54f + progress * 175f
                // Rotation grows to 140° over the fall and pivots on the leaf's own corner, so
                // each leaf spins in place.
                withTransform({ rotate(progress * 140f, Offset(x0, y0)) }) {
                    drawOval(sceneTone(Color(0xFF9DAD72), daylight).copy(alpha = .80f), Offset(x0, y0), Size(10f, 5f))
                    drawLine(sceneTone(Color(0xFF748655), daylight), Offset(x0, y0 + 2f), Offset(x0 + 9f, y0 + 2f), strokeWidth = 1f)
                }
            }
            "snow" -> repeat(14) { i ->
                drawCircle(sceneTone(Color(0xFFFFFCED), daylight).copy(alpha = .72f), 2f + i % 3, Offset(24f + i * 49f + sway * (5f + i % 3), (i * 37f + phase * 250f) % 250f))
            }
            "balcony" -> {
                // The top edge stays at y 53, while the lower corners swing up to 6 units with
                // sway, so the sign hangs from its top.
                val sign = Path().apply { moveTo(324f, 53f); lineTo(359f, 53f); lineTo(363f + sway * 6f, 94f); quadraticBezierTo(343f + sway * 4f, 101f, 326f + sway * 6f, 94f); close() }
                drawPath(sign, sceneTone(Color(0xFFC7D7C2), daylight)); drawPath(sign, sceneTone(Color(0xFF827F68), daylight), style = Stroke(2f))
                drawLine(sceneTone(Color(0xFFAFBFA6), daylight), Offset(338f, 55f), Offset(341f + sway * 6f, 92f), strokeWidth = 2f)
                // Two short posts at x 330 and 354 mark where the sign hangs.
                drawLine(sceneTone(Ink, daylight), Offset(330f, 50f), Offset(330f, 58f), strokeWidth = 3f, cap = StrokeCap.Round); drawLine(sceneTone(Ink, daylight), Offset(354f, 50f), Offset(354f, 58f), strokeWidth = 3f, cap = StrokeCap.Round)
            }
            else -> Unit
        }
        // bird
        if (theme == "coast" || theme == "sunset") repeat(2) { i ->
            val flapPhase = phase * 2f * PI.toFloat() + i * 1.8f
            // Coast birds circle near x 270 and 602 with ±46 of drift; sunset birds sit near x 322
            // and 359 with ±27.
            val cx = (if (theme == "coast") 270f + i * 332f else (if (i == 0) 322f else 359f)) + sin(flapPhase) * (if (theme == "coast") 46f else 27f)
            // Uses twice the drift angle, so each bird bobs ±6 vertically twice per horizontal
            // swing.
            val cy = (if (theme == "coast") 59f + i * 24f else (if (i == 0) 58f else 70f)) + sin(flapPhase * 2f) * 6f
            // 28π·phase gives 14 wingbeats per unit of phase, and the +i offset keeps the two
            // birds out of step.
            val flap = sin(phase * 28f * PI.toFloat() + i) * 5f
            val w = if (i == 0) 12f else 9f
            // Both wing tips move by flap while the body point stays at (cx, cy); the first bird
            // is 12 units wide per wing, the second 9.
            drawPath(Path().apply { moveTo(cx - w, cy - flap); quadraticBezierTo(cx - w * .5f, cy - flap - 3f, cx, cy); quadraticBezierTo(cx + w * .5f, cy - flap - 3f, cx + w, cy - flap) }, sceneTone(Color(0xFF737D68), daylight), style = Stroke(2.2f, cap = StrokeCap.Round))
        }
        // swaying ribbon
        if (theme == "snow" || theme == "sunset" || theme == "balcony") {
            // The anchor point of the ribbon differs for each of the three themes.
            val bx = if (theme == "snow") 559f else if (theme == "sunset") 604f else 491f
            val by = if (theme == "snow") 110f else if (theme == "sunset") 86f else 169f
            // Swings ±7 units twice per unit of phase.
            val swing = sin(phase * 4f * PI).toFloat() * 7f
            val ribbonLength = if (theme == "balcony") 26f else 47f
            drawPath(Path().apply {
                moveTo(bx, by)
                // The curve ends ribbonLength units above the anchor (y decreases upward): 26 on
                // the balcony, 47 elsewhere.
                cubicTo(bx - 8f + swing, by - ribbonLength * .35f, bx + 10f + swing, by - ribbonLength * .55f, bx + swing, by - ribbonLength)
            }, sceneTone(Color(0xFFD1D8CC), daylight).copy(alpha = .65f), style = Stroke(if (theme == "balcony") 2.5f else 5f, cap = StrokeCap.Round))
        }
        if (theme == "coast" || theme == "sunset") {
            // The boat drifts ±23 units horizontally with sway.
            val boatX = 345f + sway * 23f
            // The outline spans from boatX-8 to boatX+68 with its flat base at y 43.
            val boat = Path().apply { moveTo(boatX, 36f); cubicTo(boatX + 5f, 21f, boatX + 20f, 20f, boatX + 27f, 31f); cubicTo(boatX + 41f, 19f, boatX + 59f, 31f, boatX + 58f, 39f); lineTo(boatX + 68f, 43f); lineTo(boatX - 8f, 43f); close() }
            drawPath(boat, sceneTone(Color(0xFFF5EEDC), daylight).copy(alpha = .9f))
        }
    }
}

/**
 * Corner radius is a third of the size, e.g. 16 dp for the default 48.
 */
@Composable
fun HabitGlyph(name: String, index: Int, size: Int = 48) {
    val store = LocalAppStore.current
    val userId = store?.onlineUserId
    // Keyed on name and user, so a new habit or account starts with no picture instead of the
    // previous one.
    var photo by remember(name, userId) { mutableStateOf<ImageBitmap?>(null) }
    // Also restarts when the server address changes; Compose cancels the previous load whenever
    // any key changes.
    LaunchedEffect(name, userId, store?.serverUrl) {
        // Cleared first, so a picture from an earlier server never stays on screen while the new
        // one loads.
        photo = null
        // Only "cos:" names load, and only with a signed-in user; this check also proves store is
        // non-null, which the call below relies on.
        if (!name.startsWith("cos:") || store?.onlineUserId == null) return@LaunchedEffect
        try {
            // Runs on the IO dispatcher so the load stays off the main thread.
            photo = withContext(Dispatchers.IO) { store.loadHabitGlyph(name) }
        } catch (error: Exception) {
            // Cancellation is rethrown so the effect can stop when its keys change or it leaves
            // the screen; other failures leave the placeholder.
            if (error is CancellationException) throw error
        }
    }
    Box(
        Modifier.size(size.dp).clip(RoundedCornerShape((size / 3).dp)).background(HabitColors[index.coerceIn(HabitColors.indices)])
            .border(1.5.dp, Ink.copy(alpha = .23f), RoundedCornerShape((size / 3).dp)),
        contentAlignment = Alignment.Center
    ) {
        // "cos:" names never use the bundled or text fallbacks, even while loading or after a
        // failure.
        if (name.startsWith("cos:")) {
            val image = photo
            if (image != null) {
                Image(image, "图片", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Icon(Icons.Outlined.Image, "图片加载中", Modifier.size((size / 2).dp), tint = Ink)
            }
        } else {
            val vector = habitVector(name)
            // Same "preset:" stripping as habitVector, so both lookups agree on the name.
            val drawable = when (name.removePrefix("preset:")) {
                "water" -> R.drawable.habit_water
                "move" -> R.drawable.habit_move
                "book" -> R.drawable.habit_book
                "sun" -> R.drawable.habit_sun
                "leaf", "sprout" -> R.drawable.habit_leaf
                "bike" -> R.drawable.habit_bike
                "meal" -> R.drawable.habit_meal
                "coffee" -> R.drawable.habit_coffee
                "paint" -> R.drawable.habit_paint
                "travel" -> R.drawable.habit_travel
                "moon" -> R.drawable.habit_moon
                "gift" -> R.drawable.habit_gift
                "fruit" -> R.drawable.habit_fruit
                "clean" -> R.drawable.habit_clean
                "fitness" -> R.drawable.habit_fitness
                "camera" -> R.drawable.habit_camera
                "clock" -> R.drawable.habit_clock
                "meditate" -> R.drawable.habit_meditate
                else -> null
            }
            // Order of preference: bundled drawable at 88% of the size, then vector at 56%, then
            // the name as text at half the size. For 48 that is 42.24 dp, 26.88 dp and 24 sp.
            if (drawable != null) {
                Image(painterResource(drawable), null, Modifier.size((size * .88f).dp))
            } else
            if (vector != null) Icon(vector, null, Modifier.size((size * .56f).dp), tint = Ink)
            else Text(name, color = Ink, fontSize = (size / 2).sp, maxLines = 1)
        }
    }
}

@Composable
fun RemotePicture(icon: String, size: Int = 48, modifier: Modifier = Modifier) {
    // A blank icon shows the leaf, and every picture here uses the first tint.
    Box(modifier, contentAlignment = Alignment.TopStart) { HabitGlyph(icon.ifBlank { "leaf" }, 0, size) }
}

@Composable
fun UploadedPhoto(icon: String, modifier: Modifier = Modifier) {
    val store = LocalAppStore.current
    val userId = store?.onlineUserId
    // Keyed on icon and user, so a new key starts from the placeholder.
    var photo by remember(icon, userId) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(icon, userId) {
        // Unlike HabitGlyph, this loads whenever a store exists, with no signed-in check, and it
        // does not restart when the server URL changes.
        if (!icon.startsWith("cos:") || store == null) return@LaunchedEffect
        try {
            photo = withContext(Dispatchers.IO) { store.loadUploadedPhoto(icon) }
        } catch (error: Exception) {
            // Only cancellation propagates; any other failure keeps the placeholder icon.
            if (error is CancellationException) throw error
        }
    }
    Box(
        modifier.clip(RoundedCornerShape(12.dp)).background(HabitColors[0]),
        contentAlignment = Alignment.Center
    ) {
        val image = photo
        // Crop fills the rounded box; the modifier from the caller sets its size.
        if (image != null) Image(image, "上传的图片", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else Icon(Icons.Outlined.Image, "图片加载中", tint = Muted)
    }
}

@Composable
fun LeafEmpty(title: String, body: String) {
    // The leaf glyph always uses the first tint at 62 dp.
    Column(Modifier.fillMaxWidth().padding(vertical = 26.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        HabitGlyph("leaf", 0, 62)
        Text(title, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 14.dp))
        Text(body, color = Muted, fontSize = 12.sp, lineHeight = 20.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 7.dp))
    }
}

@Composable
fun EmptyCard(title: String, body: String) {
    PaperCard(Modifier.fillMaxWidth()) { LeafEmpty(title, body) }
}

/** A small "?" that opens the rules of the part it sits beside. */
@Composable
fun HelpButton(title: String, body: String) {
    // Held per call site, so each button controls only its own dialog.
    var open by remember { mutableStateOf(false) }
    IconButton(onClick = { open = true }) { Icon(Icons.Outlined.HelpOutline, "$title 说明", tint = Muted) }
    // The dialog exists only while open; tapping outside or the confirm button closes it.
    if (open) AlertDialog(
        onDismissRequest = { open = false },
        confirmButton = { TextButton(onClick = { open = false }) { Text("知道了") } },
        title = { Text(title) },
        text = { Text(body, Modifier.verticalScroll(rememberScrollState()), lineHeight = 22.sp) }
    )
}

@Composable
fun RefreshIcon() {
    Icon(Icons.Outlined.Refresh, "刷新")
}

@Composable
fun EmptyState(icon: ImageVector, title: String, subtitle: String) {
    LeafEmpty(title, subtitle)
}

@Composable
fun SettingsRow(icon: ImageVector, title: String, value: String, onClick: () -> Unit) {
    // The whole row is the tap target. The title takes weight 1, which pushes the value and
    // chevron to the right edge.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 17.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(21.dp), tint = LocalGarden.current.green)
        Text(title, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f).padding(start = 12.dp))
        Text(value, color = Muted, fontSize = 12.sp)
        Icon(Icons.Outlined.ChevronRight, null, Modifier.size(20.dp), tint = Muted)
    }
    // Emitted as a sibling of the Row, so callers should place rows inside a Column to stack each
    // divider under its row.
    HorizontalDivider(color = Ink.copy(alpha = .10f))
}

@Composable
fun Metric(value: String, label: String, modifier: Modifier = Modifier) {
    // Value is shown large above a smaller muted label, both centered.
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, fontSize = 25.sp, fontWeight = FontWeight.Bold)
        Text(label, color = Muted, fontSize = 11.sp, modifier = Modifier.padding(top = 5.dp))
    }
}
