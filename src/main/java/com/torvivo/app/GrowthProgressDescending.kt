package com.torvivo.app

/**
 * A [Comparator] over garden entries paired with their growth that sorts by total progress in descending order.
 */
class GrowthProgressDescending : Comparator<Pair<GardenPlant, PlantGrowth>> {

    /**
     * Compares two garden entries by their [PlantGrowth.totalProgress].
     * Returns a negative integer if [a] has more progress and should appear before [b].
     * Returns zero if both [a] and [b] have the same progress.
     * Returns a positive integer if [b] should appear before [a].
     */
    override fun compare(a: Pair<GardenPlant, PlantGrowth>, b: Pair<GardenPlant, PlantGrowth>): Int {
        // b comes first to reverse the order, so totalProgress 80 against 50 sorts 80 first.
        return compareValues(b.second.totalProgress, a.second.totalProgress)
    }
}
