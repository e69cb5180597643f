package com.torvivo.app

import androidx.compose.runtime.MutableState

// Hands the captured states, the store and the new text on to onTextChanged.
class TextChangedHandler(
    val firstState: MutableState<*>,
    val store: AppStore,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
    val fifthState: MutableState<*>
) : Function1<String, Unit> {
    /**
     * The store sits second in both the constructor and the call, and the new text is appended
     * after every captured value.
     */
    override fun invoke(text: String): Unit {
        return onTextChanged(
            this.firstState,
            this.store,
            this.secondState,
            this.thirdState,
            this.fourthState,
            this.fifthState,
            text
        )
    }
}
