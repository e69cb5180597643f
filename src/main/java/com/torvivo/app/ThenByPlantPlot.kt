package com.torvivo.app

/** Resolves equal primary values by the garden plant's plot. */
class ThenByPlantPlot(private val primary: Comparator<Pair<GardenPlant, PlantGrowth>>) :
    Comparator<Pair<GardenPlant, PlantGrowth>> {
    override fun compare(first: Pair<GardenPlant, PlantGrowth>, second: Pair<GardenPlant, PlantGrowth>): Int {
        val primaryOrder = primary.compare(first, second)
        // Plot only breaks primary ties.
        if (primaryOrder != 0) return primaryOrder
        return compareValues(first.first.plot, second.first.plot)
    }
}
