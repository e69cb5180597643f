package com.torvivo.app

/** Orders garden plants by their plot in ascending order. */
class PlantPlotOrder : Comparator<GardenPlant> {
    override fun compare(first: GardenPlant, second: GardenPlant): Int {
        // The lower plot sorts first.
        return compareValues(first.plot, second.plot)
    }
}
