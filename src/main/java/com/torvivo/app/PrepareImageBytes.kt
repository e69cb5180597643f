/*
 * Internal entry point that returns the bytes prepareImage produces for a URI.
 */
package com.torvivo.app

import android.content.Context
import android.net.Uri

internal fun prepareImageBytes(context: Context, uri: Uri): ByteArray {
    return prepareImage(context, uri)
}
