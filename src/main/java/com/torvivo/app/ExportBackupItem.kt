/*
 * Shows a full-width button that puts the store's sync-conflict export into shared state as text,
 * then opens the export launcher with a dated file name.
 */
package com.torvivo.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import java.time.LocalDate

internal class ExportBackupItem(
  private val store: AppStore,
  private val export: ManagedActivityResultLauncher<String, Uri?>,
  private val backup: MutableState<String>,
) {
  @Composable
  fun invoke(scope: LazyItemScope) {
    // The click lambda is remembered per store and launcher, and backup is filled before launch so
    // the text is already held when the launcher's result returns; the name carries
    // LocalDate.now() in ISO form.
    val exportBackup = remember(store, export) {
      {
        backup.value = store.syncConflictExport().toString(2)
        export.launch("torvivo-sync-backup-${LocalDate.now()}.json")
      }
    }
    WoodButton(
       text = "导出双方备份", 
       onClick = exportBackup, 
       modifier = Modifier.fillMaxWidth(), 
       icon = Icons.Outlined.FileDownload
    )
  }
}
