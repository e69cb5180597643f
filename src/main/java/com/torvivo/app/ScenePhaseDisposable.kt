/*
 * Detaches the observer added by rememberScenePhase's effect, so the resumed flag stops updating
 * once that effect is disposed.
 */
package com.torvivo.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class ScenePhaseDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
