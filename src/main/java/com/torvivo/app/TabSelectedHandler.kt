package com.torvivo.app

import androidx.compose.runtime.MutableState

// Hands the captured states, the store and the selected index on to onTabSelected.
class TabSelectedHandler(
    val firstState: MutableState<*>,
    val store: AppStore,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
    val fifthState: MutableState<*>
) : Function1<Int, Unit> {
    /**
     * Same argument order as TextChangedHandler, with the selected index passed last instead of
     * the text.
     */
    override fun invoke(index: Int): Unit {
        return onTabSelected(this.firstState, this.store, this.secondState, this.thirdState, this.fourthState, this.fifthState, index)
    }
}
