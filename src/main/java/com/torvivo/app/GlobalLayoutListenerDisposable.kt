/*
 * Detaches the given global layout listener from the host view's tree observer when the owning
 * DisposableEffect is disposed.
 */
package com.torvivo.app

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult

private class GlobalLayoutListenerDisposable(
    private val hostView: View,
    private val listener: ViewTreeObserver.OnGlobalLayoutListener,
) : DisposableEffectResult {
    override fun dispose() {
        hostView.viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }
}
