/*
 * Hosts the snackbars shown through the SnackbarHostState passed in, so whoever holds that state
 * decides what appears.
 */
package com.torvivo.app

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

internal class HomeShellSnackbar(private val snackbar: SnackbarHostState) {
    @Composable
    operator fun invoke() {
        SnackbarHost(hostState = snackbar)
    }
}
