package com.torvivo.app

/**
 * Version, date and change list of one release, shown on the updates page.
 */
internal data class ReleaseNote(
    val version: String,
    val date: String,
    val changes: List<String>
)
