package com.torvivo.app

import androidx.compose.runtime.MutableState
import kotlin.Result

// Hands the captured states, the store and the result on to onJournalResult.
class JournalResultHandler(
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val store: AppStore,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
    val fifthState: MutableState<*>,
    val sixthState: MutableState<*>
) : Function1<Result<String?>, Unit> {
    /**
     * The store is passed third, after the first two states, and the result last, so the order
     * differs from the other handlers.
     */
    override fun invoke(result: Result<String?>): Unit {
        return onJournalResult(this.firstState, this.secondState, this.store, this.thirdState, this.fourthState, this.fifthState, this.sixthState, result)
    }
}
