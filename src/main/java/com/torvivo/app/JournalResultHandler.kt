package com.torvivo.app

import androidx.compose.runtime.MutableState

// Hands the captured states, the store and the result on to onJournalResult.
class JournalResultHandler(
    val uploading: MutableState<Boolean>,
    val images: MutableState<ArrayList<String>>,
    val store: AppStore,
    val draftId: MutableState<String>,
    val text: MutableState<String>,
    val notice: MutableState<String?>,
    val error: MutableState<String?>
) : (Result<String?>) -> Unit {
    override fun invoke(result: Result<String?>) {
        onJournalResult(uploading, images, store, draftId, text, notice, error, result)
    }
}
