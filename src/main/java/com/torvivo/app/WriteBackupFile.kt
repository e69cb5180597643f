/*
 * Writes the current backup text as UTF-8 bytes to the document at uri, off the caller's thread.
 */
package com.torvivo.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun writeBackupFile(
    context: Context,
    uri: Uri,
    backupState: MutableState<String>,
) {
    // Content resolver I/O blocks, so it runs on the IO dispatcher.
    withContext(Dispatchers.IO) {
        // A null stream raises IllegalStateException, which exportBackup turns into its failure
        // message.
        val stream = context.contentResolver.openOutputStream(uri)
            ?: error("无法写入文件")
        // use closes the stream even when write throws.
        stream.use {
            it.write(
                backupState.value
                    .toByteArray(),
            )
        }
    }
}
