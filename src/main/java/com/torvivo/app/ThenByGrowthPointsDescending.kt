package com.torvivo.app

/** Resolves equal primary values by growth points, highest first. */
class ThenByGrowthPointsDescending(private val primary: Comparator<Pair<GardenPlant, PlantGrowth>>) :
    Comparator<Pair<GardenPlant, PlantGrowth>> {
    override fun compare(first: Pair<GardenPlant, PlantGrowth>, second: Pair<GardenPlant, PlantGrowth>): Int {
        val primaryOrder = primary.compare(first, second)
        if (primaryOrder != 0) return primaryOrder
        return compareDescending(first.second.points, second.second.points)
    }
    /** Compares integer values in reverse natural order. */
    private fun compareDescending(first: Int, second: Int): Int {
        // compareValues on Int gives -1, 0 or 1, so negating cannot overflow; 7 against 3 gives
        // -1.
        return -compareValues(first, second)
    }
}
