package com.torvivo.app

import java.time.Instant
import java.util.UUID

/**
 * Without an id and redeemedAt, each construction gets a fresh UUID and the current ISO-8601 instant.
 */
data class Redemption(
    val id: String = UUID.randomUUID().toString(),
    val rewardId: String,
    val title: String,
    val cost: Int,
    val redeemedAt: String = Instant.now().toString()
)
