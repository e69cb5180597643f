/*
 * Reads and prepares the image at the URI on the IO dispatcher, uploads it as JPEG under the given
 * purpose, then passes success or failure to the callback currently held in state, while busy is
 * cleared in every case.
 */
package com.torvivo.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun imagePickerUpload(
    store: AppStore,
    purpose: String,
    context: Context,
    uri: Uri,
    callback: State<(Result<String>) -> Unit>,
    busy: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) {
            prepareImageBytes(context, uri)
        }.let { data ->
            // The callback is read before the upload starts.
            val deliverResult = callback.value
            deliverResult(Result.success(store.uploadIcon(data, "image/jpeg", purpose)))
        }
    } catch (exception: Exception) {
        // Cancellation is rethrown unreported so the coroutine actually stops and no failure
        // reaches the callback.
        if (exception is CancellationException) throw exception
        val deliverResult = callback.value
        deliverResult(Result.failure(exception))
    } finally {
        // Runs after success, failure or cancellation.
        busy.value = false
    }
}
