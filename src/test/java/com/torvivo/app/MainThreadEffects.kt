package com.torvivo.app

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.test.StandardTestDispatcher

/**
 * The effect context of the tests' compose rules. On the rule's default (unconfined) dispatcher, a
 * screen's coroutine that comes back from a request on Dispatchers.IO goes on on that worker thread
 * and writes screen state while a lazy list measures. On this one it goes on on the main thread, as
 * in the app, when the test clock next runs. performScrollTo's scroll would wait for the clock
 * forever, so the classes that use it keep their screens whole in view instead.
 */
internal fun mainThreadEffects(): CoroutineContext = StandardTestDispatcher()
