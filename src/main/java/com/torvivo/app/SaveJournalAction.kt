package com.torvivo.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Hands the captured scope, states and store on to onSaveJournal.
class SaveJournalAction(
    val scope: CoroutineScope,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
    val fifthState: MutableState<*>,
    val sixthState: MutableState<*>,
    val store: AppStore
) : Function0<Unit> {
    /**
     * Takes no argument. The scope comes first and the store last, unlike the handlers where the
     * store follows the first state.
     */
    override fun invoke(): Unit {
        return onSaveJournal(this.scope, this.firstState, this.secondState, this.thirdState, this.fourthState, this.fifthState, this.sixthState, this.store)
    }
}
