package com.torvivo.app

/** Resolves equal primary values by the garden plant's plot. */
class AppStoreSpecialThenByPlot<T>(private val primary: Comparator<T>) :
    Comparator<T> {
    public override fun compare(first: T, second: T): Int {
        val primaryOrder = primary.compare(first, second)
        // Plot only breaks primary ties; each pair's first must be a GardenPlant.
        if (primaryOrder != 0) return primaryOrder
        return compareValues(
            (first as Pair<*, *>).first.let { (it as GardenPlant).plot },
            (second as Pair<*, *>).first.let { (it as GardenPlant).plot })
    }
}
