/*
 * Records one effort change: a delta, a balance, a kind, plus generated id and timestamp.
 */
package com.torvivo.app

import java.time.Instant
import java.util.UUID

data class EffortEvent(
    val id: String = UUID.randomUUID().toString(),
    val timestamp: String = Instant.now().toString(),
    val date: String,
    val title: String,
    val delta: Int,
    val balance: Int,
    val kind: String
)
