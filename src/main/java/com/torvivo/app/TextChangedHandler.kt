package com.torvivo.app

import androidx.compose.runtime.MutableState

// Hands the captured states, the store and the new text on to onTextChanged.
class TextChangedHandler(
    val tab: MutableState<Int>,
    val store: AppStore,
    val query: MutableState<String>,
    val cycle: MutableState<String>,
    val full: MutableState<Boolean>,
    val shown: MutableState<List<Seed>>
) : (String) -> Unit {
    override fun invoke(text: String) {
        onTextChanged(
            tab,
            store,
            query,
            cycle,
            full,
            shown,
            text
        )
    }
}
