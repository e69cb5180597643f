/*
 * Immutable wallet and plot snapshot; by default 3 plots are unlocked.
 */
package com.torvivo.app

data class GardenResource(
    val wallet: Int = 0,
    val pending: Int = 0,
    val unlockedPlots: Int = 3,
    val unlockCost: Int = 0,
    val stealable: Int = 0,
    val serverDate: String = "",
) {
    /**
     * Recomputed on each read: true only while unlockedPlots is below GardenLogic.PLOT_COUNT and
     * wallet is at least unlockCost.
     */
    val canUnlock: Boolean get() = unlockedPlots < GardenLogic.PLOT_COUNT && wallet >= unlockCost
}
