package com.torvivo.app

/**
 * Version, date and change list of one release, visible only here.
 */
internal data class ReleaseNote(
    val version: String,
    val date: String,
    val changes: List<String>
)
