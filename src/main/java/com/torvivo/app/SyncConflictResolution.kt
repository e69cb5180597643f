package com.torvivo.app

import androidx.compose.runtime.MutableState

private suspend fun syncConflictResolution(
    store: AppStore,
    cloud: Boolean,
    errorState: MutableState<String>,
    confirmationState: MutableState<Boolean?>,
) {
    // The returned message replaces any earlier one.
    errorState.value = store.resolveSyncConflict(cloud)
    // Runs only if resolving returns normally. If it throws, the confirmation stays open.
    confirmationState.value = null
}
