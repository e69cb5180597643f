/*
 * Renders the sync screen's header item through DetailHeader, passing the back callback and a
 * cloud icon as its content lambda.
 */
package com.torvivo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class SyncScreenHeaderItem(
  private val onBack: () -> Unit,
) {
  @Composable
  fun invoke(scope: LazyItemScope) {
    DetailHeader("云端同步", onBack) {
        Icon(imageVector = Icons.Outlined.Cloud, contentDescription = null)
    }
  }
}
