/*
 * Immutable value pairing an owner id with a nickname and avatar string.
 */
package com.torvivo.app

data class GardenOwner(
    val id: String,
    val nickname: String,
    val avatar: String,
)
