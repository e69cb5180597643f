package com.torvivo.app

/** Represents celebration state. */
data class Celebration(val id: Long, val kind: String, val title: String, val detail: String)
