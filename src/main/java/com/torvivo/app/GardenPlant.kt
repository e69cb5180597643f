/*
 * Immutable record of one crop; by default it gets a random UUID id and today's ISO date as
 * plantedAt.
 */
package com.torvivo.app

import java.time.LocalDate
import java.util.UUID

/**
 * If GardenLogic.species has no entry for speciesId, thresholds fall back to 0, 40, 120, 260, 500
 * and minGrowingDays to 7.
 */
data class GardenPlant(
    val id: String = UUID.randomUUID().toString(),
    val speciesId: String,
    val startEffort: Long,
    val harvested: Boolean = false,
    val plantedAt: String = LocalDate.now().toString(),
    val harvestedAt: String = "",
    val thresholds: List<Int> = GardenLogic.species(speciesId)?.thresholds ?: listOf(0, 40, 120, 260, 500),
    val minGrowingDays: Int = GardenLogic.species(speciesId)?.minGrowingDays ?: 7,
    val plot: Int = 0,
    val careBonus: Int = 0,
    val lastWateredOn: String = "",
    val lastFertilizedOn: String = "",
    val harvestedPoints: Int = 0,
    val growthPoints: Int? = null,
)
