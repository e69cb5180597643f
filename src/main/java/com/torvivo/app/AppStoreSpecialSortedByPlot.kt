package com.torvivo.app

/** Orders garden plants by their plot in ascending order. */
class AppStoreSpecialSortedByPlot<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        // Elements must be GardenPlant, not pairs; the lower plot sorts first.
        return compareValues((first as GardenPlant).plot, (second as GardenPlant).plot)
    }
}
