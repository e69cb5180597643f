/*
 * Applies the user's pick of cloud or local records to the store, then shows a matching fixed
 * message and clears the pending confirmation.
 */
package com.torvivo.app

import androidx.compose.runtime.MutableState

private suspend fun syncConflictResolution(
    store: AppStore,
    cloud: Boolean,
    errorState: MutableState<String>,
    confirmationState: MutableState<Boolean?>,
) {
    // A fixed message replaces any earlier one.
    store.applyConflict(cloud, !cloud)
    errorState.value = if (cloud) "已使用云端记录。" else "已使用本机记录并同步云端。"
    // Null means no choice is pending any longer.
    confirmationState.value = null
}
