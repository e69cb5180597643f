/*
 * Renders a fixed-size garden share card as a bitmap and shows it in a bottom sheet, where the
 * user can edit the caption and send the card to the system share chooser. The sheet rebuilds the
 * card off the main thread whenever the plant, caption or theme changes. createGardenCard layers
 * background, scene, plant, text and a QR code from downloadQr onto one canvas. On share, the
 * current bitmap is written as a PNG into an app cache folder, exposed through a FileProvider
 * content URI and sent with an ACTION_SEND chooser. The sharing and generating flags gate
 * dismissal, editing and the share button.
 */
package com.torvivo.app

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.Image
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import androidx.core.content.FileProvider

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The same constant is encoded into the QR code and appended to the shared text.
 */
const val OFFICIAL_DOWNLOAD_URL = "https://download.example"

/**
 * Encodes the constant into a square QR matrix of size by size pixels, with a four-module quiet
 * zone and medium error correction, then turns it into an opaque two-color bitmap.
 */
fun downloadQr(size: Int = 240): Bitmap {
    val bits = QRCodeWriter().encode(
        OFFICIAL_DOWNLOAD_URL,
        BarcodeFormat.QR_CODE,
        size,
        size,
        mapOf(EncodeHintType.MARGIN to 4, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M),
    )
    // Pixels fill row by row: index % size is the column and index / size the row, so with size
    // 240, index 241 reads column 1, row 1. Set modules get the dark color and the rest white.
    val pixels = IntArray(size * size) { index -> if (bits[index % size, index / size]) 0xFF363125.toInt() else 0xFFFFFFFF.toInt() }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}

/**
 * Draws onto a 1080 by 1500 ARGB bitmap in a fixed order, with later layers painting over earlier
 * ones. The temporary scene, plant and QR bitmaps are recycled as soon as they have been copied
 * onto the card.
 */
fun createGardenCard(context: Context, speciesId: String, name: String, stage: Int, nickname: String, plantedAt: String, harvestedAt: String, caption: String, theme: String): Bitmap {
    val width = 1080
    val height = 1500
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val ink = Ink.toArgb()
    canvas.drawColor(0xFFF7F1E0.toInt())
    paint.color = 0xFFC3B597.toInt()
    // Scatters 900 faint dots at alpha 38 whose positions come from multiplying the index and
    // wrapping by the card size. For example, index 10 lands at (290, 1130), so the grain is
    // identical on every card.
    repeat(900) { index -> paint.alpha = 38; canvas.drawCircle(((index * 137) % width).toFloat(), ((index * 263) % height).toFloat(), 1.3f, paint) }
    paint.alpha = 255
    paint.color = 0xFFDEE5CF.toInt()
    canvas.drawRoundRect(RectF(52f, 172f, 1028f, 750f), 42f, 42f, paint)
    // Clipping keeps the theme drawable inside the panel area below y 210, and save/restore
    // removes the clip before later drawing. When no drawable is returned, the plain rounded panel
    // stays.
    context.getDrawable(sceneResource(theme))?.let { background ->
        canvas.save(); canvas.clipRect(52f, 210f, 1028f, 750f); background.setBounds(52, 210, 1028, 750); background.draw(canvas); canvas.restore()
    }
    // The Compose draw scopes use density 1, so one drawing unit is one bitmap pixel. The 976 by
    // 540 overlay therefore matches the clipped panel exactly when drawn at (52, 210).
    val sceneBitmap = Bitmap.createBitmap(976, 540, Bitmap.Config.ARGB_8888)
    CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, androidx.compose.ui.graphics.Canvas(sceneBitmap.asImageBitmap()), Size(976f, 540f)) {
        drawSceneOverlay(theme, 0f)
    }
    canvas.drawBitmap(sceneBitmap, 52f, 210f, null)
    sceneBitmap.recycle()
    // The plant is drawn into its own 460-pixel square and placed at (314, 291), spanning x 314 to
    // 774 and y 291 to 751.
    val plantBitmap = Bitmap.createBitmap(460, 460, Bitmap.Config.ARGB_8888)
    CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, androidx.compose.ui.graphics.Canvas(plantBitmap.asImageBitmap()), Size(460f, 460f)) {
        drawBotanical(speciesId, stage)
    }
    canvas.drawBitmap(plantBitmap, 314f, 291f, paint)
    plantBitmap.recycle()
    // Sets color, size and weight on the shared paint before every draw, so each call overrides
    // whatever the previous layer left behind; y is the text baseline.
    fun text(value: String, x: Float, y: Float, size: Float, bold: Boolean = false, color: Int = ink) {
        paint.color = color
        paint.textSize = size
        paint.typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
        canvas.drawText(value, x, y, paint)
    }
    text("小步  /  我的花园", 64f, 105f, 36f, true)
    text("把坚持，种成看得见的植物", 64f, 148f, 24f, false)
    text(name, 64f, 842f, 66f, true)
    text("${nickname.take(18)} 种下的植物", 67f, 900f, 27f, false)
    text("${plantedAt.take(10)} 种下  ·  ${harvestedAt.take(10)} 入园", 67f, 951f, 24f, false)
    val captionPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = ink; textSize = 30f }
    val captionText = caption.take(100)
    // The caption is capped at 100 characters, wrapped at 918 pixels wide and limited to four
    // lines. It is then drawn with its top left at (67, 1016).
    val captionLayout = StaticLayout.Builder.obtain(captionText, 0, captionText.length, captionPaint, 918)
        .setAlignment(Layout.Alignment.ALIGN_NORMAL).setLineSpacing(5f, 1f).setMaxLines(4).build()
    canvas.save(); canvas.translate(67f, 1016f); captionLayout.draw(canvas); canvas.restore()
    paint.color = 0xFFD8CBAB.toInt()
    paint.strokeWidth = 2f
    canvas.drawLine(65f, 1200f, 1015f, 1200f, paint)
    // The 228-pixel QR code occupies x 776 to 1004 and y 1230 to 1458, to the right of the closing
    // text lines.
    val qr = downloadQr(228)
    canvas.drawBitmap(qr, 776f, 1230f, null)
    qr.recycle()
    text("一起把日子，慢慢种好。", 67f, 1300f, 34f, true)
    text("扫码下载小步 Android APP", 67f, 1361f, 26f, false)
    text("download.example", 67f, 1410f, 24f, false)
    return bitmap
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GardenShareSheet(store: AppStore, plant: GardenPlant, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Precondition: the plant's speciesId must exist in store.plantSpecies, otherwise first throws
    // NoSuchElementException.
    val species = store.plantSpecies.first { it.id == plant.speciesId }
    var caption by remember { mutableStateOf("不必一下子成为更好的自己。今天，${species.name}替我记住了这些小小的坚持。") }
    var bitmap by remember { mutableStateOf<Bitmap?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var sharing by remember { mutableStateOf(false) }
    var generating by remember { mutableStateOf(true) }
    // Keyed on plant, caption and theme, so any change cancels the running render and starts a new
    // one. Because of the 200 ms delay, rapid typing is cancelled during the wait and only the
    // last caption gets rendered.
    LaunchedEffect(plant.id, caption, store.theme) {
        generating = true
        errorMessage = null
        try {
            delay(200)
            // The previous bitmap stays on screen until this result replaces it.
            bitmap = withContext(Dispatchers.Default) {
                createGardenCard(
                    context,
                    plant.speciesId,
                    species.name,
                    store.plantGrowth(plant).stage,
                    store.currentUser?.nickname.orEmpty(),
                    plant.plantedAt,
                    plant.harvestedAt,
                    caption,
                    store.theme,
                )
            }
            generating = false
        } catch (error: Exception) {
            // Cancellation caused by a restarted key is rethrown so the coroutine ends as
            // cancelled; only other failures show the error text.
            if (error is CancellationException) throw error
            errorMessage = "分享卡生成失败，请稍后重试"
        }
    }
    // Swipe or outside-tap dismissal is ignored while a share is being prepared, matching the
    // disabled close button.
    ModalBottomSheet(onDismissRequest = { if (!sharing) onDismiss() }, sheetState = rememberModalBottomSheetState(true), containerColor = Paper) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            PageHeader("分享我的植物", "一张卡片，收藏这份认真", content = { IconButton(onDismiss, enabled = !sharing) { Icon(Icons.Outlined.Close, "关闭") } })
            if (bitmap != null) {
                // The 0.72 aspect ratio equals 1080 / 1500, so the preview keeps the card's shape
                // at any width.
                Image(bitmap!!.asImageBitmap(), "含官网下载二维码的植物分享卡", Modifier.fillMaxWidth().aspectRatio(0.72f))
            } else {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            // Input is cut to 100 characters, the same limit the card applies. A real change sets
            // generating immediately, and the share button's enabled expression requires
            // !generating, so the button turns off before the effect restarts.
            OutlinedTextField(caption, { val next = it.take(100); if (next != caption) generating = true; caption = next }, Modifier.fillMaxWidth(), enabled = !sharing, label = { Text("分享文案") }, maxLines = 4)
            errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
            WoodButton(if (sharing) "正在准备分享" else "分享图片卡片", {
                // With no card yet, the click does nothing; ready captures the bitmap as it was at
                // click time.
                val ready = bitmap ?: return@WoodButton
                sharing = true
                scope.launch {
                    try {
                        val file = withContext(Dispatchers.IO) {
                            // mkdirs creates the folder on first use. The cleanup below removes
                            // only files named garden-* whose age exceeds 604,800,000 ms.
                            val directory = File(context.cacheDir, "garden-shares").apply { mkdirs() }
                            // Drop share images older than a week.
                            directory.listFiles()?.filter { it.name.startsWith("garden-") && System.currentTimeMillis() - it.lastModified() > 7L * 24 * 60 * 60 * 1000 }?.forEach { it.delete() }
                            // File names use the current millisecond time. check throws
                            // IllegalStateException when compress reports failure, which the catch
                            // below turns into the error text.
                            File(directory, "garden-${System.currentTimeMillis()}.png").also { destination ->
                                destination.outputStream().use { stream ->
                                    check(ready.compress(Bitmap.CompressFormat.PNG, 100, stream))
                                }
                            }
                        }
                        // getUriForFile needs a FileProvider registered under this authority whose
                        // paths cover the garden-shares cache folder. Otherwise it throws
                        // IllegalArgumentException and the error text is shown.
                        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
                        context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                            type = "image/png"
                            putExtra(Intent.EXTRA_STREAM, uri)
                            putExtra(Intent.EXTRA_TEXT, "$caption\n$OFFICIAL_DOWNLOAD_URL")
                            // Putting the URI in clipData as well as the stream extra lets the
                            // read-permission flag cover it when the chooser forwards the intent.
                            clipData = ClipData.newRawUri("小步花园", uri)
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }, "分享我的花园"))
                    } catch (error: Exception) {
                        if (error is CancellationException) throw error
                        errorMessage = "无法打开分享，请稍后重试"
                    } finally {
                        // startActivity returns once the chooser is launched, so sharing resets
                        // right away whether opening it succeeded or failed.
                        sharing = false
                    }
                }
            }, Modifier.fillMaxWidth(), !sharing && !generating && bitmap != null, Icons.Outlined.Share)
        }
    }
}
