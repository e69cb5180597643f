package com.torvivo.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class JournalDraftMenuLabel(
    val draft: JournalDraft
) {
    // Shows the draft's state and the start of its text, or the photo count when the text is blank.
    @Composable
    operator fun invoke() {
        val status = if (draft.submitted) "待确认" else "草稿"
        // Only the body is cut to 24 characters; the status label and separator stay outside
        // take(24).
        Text(
            "$status · ${draft.text.ifBlank { "${draft.images.size} 张照片" }.take(24)}",
            maxLines = 2
        )
    }
}
