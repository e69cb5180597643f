package com.torvivo.app

/** Resolves equal primary values by the garden plant's id. */
class ThenByPlantId(private val primary: Comparator<Pair<GardenPlant, PlantGrowth>>) :
    Comparator<Pair<GardenPlant, PlantGrowth>> {
    override fun compare(first: Pair<GardenPlant, PlantGrowth>, second: Pair<GardenPlant, PlantGrowth>): Int {
        val primaryOrder = primary.compare(first, second)
        // Id only breaks primary ties, ascending.
        if (primaryOrder != 0) return primaryOrder
        return compareValues(first.first.id, second.first.id)
    }
}
