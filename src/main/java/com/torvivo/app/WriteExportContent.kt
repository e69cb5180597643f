/*
 * Writes text as UTF-8 to a content URI and closes the writer. It throws when no output stream can
 * be opened.
 */
package com.torvivo.app

import android.content.Context
import android.net.Uri

internal fun writeExportContent(context: Context, uri: Uri, content: String) {
    context.contentResolver.openOutputStream(uri)?.bufferedWriter(Charsets.UTF_8)?.use {
        it.write(content)
    } ?: error("无法写入所选位置")
}
