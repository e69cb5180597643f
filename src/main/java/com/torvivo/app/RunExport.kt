/*
 * Writes export text to the chosen document off the main thread, and reports failures through an
 * error state. The pending export text is cleared afterwards.
 */
package com.torvivo.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun runExport(context: Context, uri: Uri, content: String, error: MutableState<String>, exportText: MutableState<String?>) {
    try {
        withContext(Dispatchers.IO) {
            writeExportContent(context, uri, content)
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine still stops, and only real failures become an
        // error message.
        if (e is CancellationException) throw e
        error.value = "导出失败：${e.message ?: ""}"
    } finally {
        // The pending export content is cleared whether or not writing succeeded.
        exportText.value = null
    }
}
