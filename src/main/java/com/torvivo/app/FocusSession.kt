package com.torvivo.app

import java.util.UUID

/**
 * Durations are milliseconds: the default 1_500_000 is 25 minutes, and remaining starts at full
 * duration.
 */
data class FocusSession(
    val id: String = UUID.randomUUID().toString(),
    val duration: Long = 1_500_000,
    val remaining: Long = duration,
    val deadline: Long = 0,
    val elapsedDeadline: Long = 0,
    val boot: Int = 0,
    val notified: Boolean = false
) {
    /**
     * Running exactly while deadline is positive; pause resets it to zero.
     */
    val running get() = deadline > 0

    // Within the same boot the elapsed-realtime clock is used; after a reboot it falls back to wall-clock time.
    fun left(now: Long, elapsed: Long, bootCount: Int) =
        (if (!running) remaining else if (boot == bootCount) elapsedDeadline - elapsed else deadline - now)
            .coerceIn(0, duration)
}
