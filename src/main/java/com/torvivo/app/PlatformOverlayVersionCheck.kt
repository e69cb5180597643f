/*
 * Internal suspend entry point for the version check, whose checking, error and version states are
 * handed on to checkVersion.
 */
package com.torvivo.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal suspend fun platformOverlayVersionCheck(
    store: AppStore,
    preferences: SharedPreferences,
    checking: MutableState<Boolean>,
    updateError: MutableState<String?>,
    version: MutableState<AppVersion?>,
) {
    // Thin wrapper: every argument goes unchanged to checkVersion.
    checkVersion(store, preferences, checking, updateError, version)
}
