/*
 * Draws a full-width outlined button with a restore icon that raises the sync confirmation by
 * setting the shared flag to true. It shares that flag with the dismiss button, which clears it.
 */
package com.torvivo.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Restore
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SyncConfirmShowButton(
  private val store: AppStore,
  private val confirmation: MutableState<Boolean>,
) {
  @Composable
  fun invoke(scope: LazyItemScope) {
    val showConfirmation = remember {
      {
        confirmation.value = true
      }
    }
    // Disabled while store.syncBusy is true, so the confirmation cannot be raised during a running
    // sync; the flag is read again on each recomposition.
    OutlinedButton(
       onClick = showConfirmation, 
       enabled = !store.syncBusy, 
       modifier = Modifier.fillMaxWidth()
    ) {
        Icon(
           imageVector = Icons.Outlined.Restore, 
           contentDescription = null
        )
        // The 8dp start padding separates the label from the icon, since the button's content row
        // adds no spacing between children.
        Text(text = "替换本机", modifier = Modifier.padding(start = 8.dp))
    }
  }
}
