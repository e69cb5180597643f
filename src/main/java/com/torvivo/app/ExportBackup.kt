/*
 * Writes the backup text to the chosen document and turns the outcome into a status message stored
 * in resultState.
 */
package com.torvivo.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun exportBackup(
    context: Context,
    uri: Uri,
    backupState: MutableState<String>,
    resultState: MutableState<String>,
) {
    val result = runCatching {
        writeBackupFile(context, uri, backupState)
        "备份已导出"
    }
    // Any thrown error becomes one fixed retry message, and the exception detail is dropped.
    resultState.value = if (result.isFailure) "导出失败，请重试" else result.getOrThrow()
}
