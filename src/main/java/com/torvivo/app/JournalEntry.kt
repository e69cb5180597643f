/*
 * Immutable journal entry record; legacy and pendingMigration flags both default to false.
 */
package com.torvivo.app

data class JournalEntry(
    val id: String,
    val date: String,
    val createdAt: String,
    val text: String,
    val images: List<String>,
    val legacy: Boolean = false,
    val pendingMigration: Boolean = false,
)
