package com.torvivo.app

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Loads an uploaded photo and decodes it, or returns null when the bytes are not an image. */
suspend fun AppStore.loadUploadedPhoto(icon: String): ImageBitmap? = loadIcon(icon).let { bytes ->
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
}
