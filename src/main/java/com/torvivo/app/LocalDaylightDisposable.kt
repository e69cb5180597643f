/*
 * Undoes the setup made by rememberLocalDaylight's effect. When that effect is disposed, dispose
 * unregisters the time broadcast receiver from the same context and detaches the lifecycle
 * observer.
 */
package com.torvivo.app

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class LocalDaylightDisposable(
    private val context: Context,
    private val receiver: LocalDaylightReceiver,
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        context.unregisterReceiver(receiver)
        lifecycle.removeObserver(observer)
    }
}
