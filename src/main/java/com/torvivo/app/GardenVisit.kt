/*
 * Holds one visit's snapshot of another owner's garden, including the plants, the visit-wide
 * effort, the server date and any growth the server reported for each plant. Two computed lists
 * split the plants into unharvested ones, ordered by plot, and harvested ones. growth() uses a
 * plant's server entry when one exists and otherwise computes growth locally from effortEarned.
 */
package com.torvivo.app

import java.time.LocalDate

data class GardenVisit(
    val owner: GardenOwner,
    val plants: List<GardenPlant>,
    val effortEarned: Int,
    val serverDate: String,
    val message: String = "",
    val myBonus: Int = 0,
    val wateredToday: Boolean = false,
    val fertilizedToday: Boolean = false,
    val growthById: Map<String, GardenRemoteGrowth> = emptyMap(),
    val resource: GardenResource = GardenResource()
) {
    val activePlants: List<GardenPlant> get() = plants.filter { !it.harvested }.sortedBy { it.plot }
    val collection: List<GardenPlant> get() = plants.filter { it.harvested }

    fun growth(plant: GardenPlant): PlantGrowth {
        // serverDate is parsed as an ISO local date, and if parsing fails the device's current
        // date is used instead.
        val today = runCatching { LocalDate.parse(serverDate) }.getOrDefault(LocalDate.now())
        val remote = growthById[plant.id]
        // On the server path, progress is points over the last threshold, clamped to 0..1; for
        // example, 30 of 120 gives 0.25, and 150 of 120 gives 1.0. thresholds must be non-empty,
        // or last() throws.
        return if (remote != null) {
            // Growth is driven by the server's points, so the local effort values are cleared first
            GardenLogic.growth(
                plant.copy(startEffort = 0L, careBonus = 0),
                remote.points,
                today,
                remote.growingDays
            ).let { computed ->
                computed.copy(
                    points = remote.points,
                    totalProgress = (remote.points.toFloat() / plant.thresholds.last().toFloat()).coerceIn(0f, 1f),
                    isMature = remote.isMature,
                    growingDays = remote.growingDays,
                    remainingDays = if (remote.isMature) 0 else computed.remainingDays
                )
            }
        } else {
            // On the local path, the plant keeps its own startEffort and careBonus, and growth is
            // counted against the visit-wide effortEarned.
            GardenLogic.growth(plant, effortEarned, today)
        }
    }
}
