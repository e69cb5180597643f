/*
 * Lazily builds one shared AppStore from the application context, synchronized so that concurrent
 * first calls create only one.
 */
package com.torvivo.app

import android.content.Context

object PlatformStore {
    private var instance: AppStore? = null

    @Synchronized
    fun get(context: Context): AppStore =
        instance ?: AppStore(context.applicationContext).also { instance = it }
}
