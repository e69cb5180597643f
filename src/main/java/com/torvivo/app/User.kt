/*
 * Holds a user's username, nickname, avatar key with a preset default, and sharing flag.
 */
package com.torvivo.app

data class User(
    val username: String,
    val nickname: String,
    val avatar: String = "preset:leaf",
    val shareProgress: Boolean = false,
)
