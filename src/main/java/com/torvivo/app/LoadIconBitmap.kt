/*
 * Fetches icon bytes from the store by reference and decodes them into a Compose ImageBitmap,
 * throwing IllegalStateException when decoding returns no bitmap.
 */
package com.torvivo.app

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal suspend fun loadIconBitmap(
    store: AppStore,
    reference: String,
): ImageBitmap {
    val bytes = store.loadIcon(reference)
    return checkNotNull(
        BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
        )?.asImageBitmap(),
    ) {
        "图片格式无法读取"
    }
}
