/*
 * Appends one entry through the store and reports success or failure through the caller's states;
 * busy is cleared on every exit.
 */
package com.torvivo.app

import androidx.compose.runtime.MutableState
import java.util.UUID
import java.util.concurrent.CancellationException

internal suspend fun saveJournalEntry(
    store: AppStore,
    id: String,
    content: String,
    pictures: List<String>,
    draftId: MutableState<String>,
    notice: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        val result = store.appendJournal(id, content, pictures)
        // Null means saved; any other string is the store's error message.
        if (result == null) {
            // Rotate the id only if the draft still matches the saved one.
            if (draftId.value == id) {
                draftId.value = UUID.randomUUID().toString()
            }
            notice.value = "这一刻，已经收好了"
        } else {
            error.value = result
        }
    } catch (cancel: CancellationException) {
        throw cancel
    } catch (e: Exception) {
        error.value = "保存尚未确认，请重试"
    } finally {
        busy.value = false
    }
}
