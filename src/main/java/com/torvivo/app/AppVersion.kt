package com.torvivo.app

/** Stores the application release metadata. */
internal data class AppVersion(
    val name: String,
    val code: Long,
    val minimum: Long,
    val download: String,
    val changes: List<String>
)
