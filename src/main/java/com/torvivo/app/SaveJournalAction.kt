/*
 * Fits onSaveJournal into a () -> Unit so a save control can hold it as a single callback value.
 */
package com.torvivo.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Hands the captured scope, states and store on to onSaveJournal.
class SaveJournalAction(
    val scope: CoroutineScope,
    val busy: MutableState<Boolean>,
    val error: MutableState<String?>,
    val notice: MutableState<String?>,
    val draftId: MutableState<String>,
    val text: MutableState<String>,
    val images: MutableState<ArrayList<String>>,
    val store: AppStore
) : () -> Unit {
    override fun invoke() {
        // The state holders themselves are passed, so onSaveJournal sees their values at call
        // time, not at construction.
        onSaveJournal(scope, busy, error, notice, draftId, text, images, store)
    }
}
