/*
 * Draws a full-width outlined button that hides the sync confirmation by setting the shared flag
 * to false. The button is disabled while the store reports syncBusy.
 */
package com.torvivo.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class SyncConfirmDismissButton(
  private val store: AppStore,
  private val confirmation: MutableState<Boolean>,
) {
  @Composable
  fun invoke(scope: LazyItemScope) {
    // Remembered without keys, so the lambda keeps the confirmation state captured on first
    // composition.
    val hideConfirmation = remember {
      {
        confirmation.value = false
      }
    }
    OutlinedButton(
       onClick = hideConfirmation, 
       enabled = !store.syncBusy, 
       modifier = Modifier.fillMaxWidth()
    ) {
        Text(text = "取消")
    }
  }
}
