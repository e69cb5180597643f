package com.torvivo.app

import androidx.compose.runtime.MutableState

// Hands the captured states, the store and the selected index on to onTabSelected.
class TabSelectedHandler(
    val tab: MutableState<Int>,
    val store: AppStore,
    val query: MutableState<String>,
    val cycle: MutableState<String>,
    val full: MutableState<Boolean>,
    val shown: MutableState<List<Seed>>
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        onTabSelected(tab, store, query, cycle, full, shown, index)
    }
}
