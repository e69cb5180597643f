package com.torvivo.app

/**
 * A [Comparator] over garden entries paired with their growth that sorts by total progress in descending order.
 */
class AppStoreSpecialCompareByDescending<T> : Comparator<T> {

    /**
     * Compares two garden entries by their [PlantGrowth.totalProgress].
     * Returns a negative integer if [a] has more progress and should appear before [b].
     * Returns zero if both [a] and [b] have the same progress.
     * Returns a positive integer if [b] should appear before [a].
     */
    override fun compare(a: T, b: T): Int {
        // Each element must be a Pair whose second is a PlantGrowth, or the cast throws.
        val aValue = (a as Pair<*, *>).second.let { (it as PlantGrowth).totalProgress }
        val bValue = (b as Pair<*, *>).second.let { (it as PlantGrowth).totalProgress }
        // b comes first to reverse the order, so totalProgress 80 against 50 sorts 80 first.
        return compareValues(bValue, aValue)
    }
}
