/*
 * Immutable value holding a plant's growth points, growing days and maturity flag.
 */
package com.torvivo.app

data class GardenRemoteGrowth(
    val points: Int,
    val growingDays: Int,
    val isMature: Boolean,
)
