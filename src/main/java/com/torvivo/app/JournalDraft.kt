/*
 * A journal entry draft: text, image list, ISO-8601 creation time and a submitted flag.
 */
package com.torvivo.app

import java.time.Instant

data class JournalDraft(
    val id: String,
    val text: String,
    val images: List<String>,
    val createdAt: String = Instant.now().toString(),
    val submitted: Boolean = false
)
