/*
 * Holds the garden rules: a fixed species catalog, a growth calculation that turns effort points
 * and elapsed days into a stage and progress, plot allocation, daily care, and JSON conversion for
 * plants. Growth is worked out fresh on each call from the plant's start effort, care bonus and
 * planting date plus the caller's current earned total, so nothing here keeps state. Care should
 * be checked with careError before caredPlant applies it. Rows read by gardenPlantFromJson are
 * clamped into the ranges that growth and firstFreePlot expect.
 */
package com.torvivo.app

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each entry has five strictly increasing thresholds starting at 0 and one stage label per
 * threshold; growth picks the label by threshold index, so both lists must keep the same length.
 */
val plantSpeciesCatalog = listOf(
    PlantSpecies("sunflower", "向日葵", listOf(0, 40, 120, 260, 500), listOf("种子", "嫩芽", "真叶", "花苞", "盛放"), "把每一点坚持，长成朝向阳光的花。", 10),
    PlantSpecies("mint", "薄荷", listOf(0, 30, 90, 180, 360), listOf("种子", "萌芽", "对生叶", "枝叶繁茂", "可以采收"), "不着急，日常也会长出清新的香气。", 7),
    PlantSpecies("hydrangea", "绣球", listOf(0, 50, 150, 320, 650), listOf("种子", "幼苗", "展叶", "花序初现", "花团盛开"), "用长一点的耐心，换一簇自己的花。", 14),
    PlantSpecies("lavender", "薰衣草", listOf(0, 45, 140, 300, 600), listOf("种子", "幼芽", "灰绿叶", "花穗", "紫色花田"), "把安静的坚持，收进一阵香气。", 14),
    PlantSpecies("rose", "玫瑰", listOf(0, 60, 180, 380, 800), listOf("种子", "嫩枝", "复叶", "含苞", "玫瑰盛放"), "认真照料的日子，会开出自己的花。", 21),
    PlantSpecies("daisy", "雏菊", listOf(0, 25, 75, 160, 320), listOf("种子", "芽点", "叶丛", "花蕾", "小花盛开"), "小小的花，也有明亮的力量。", 7),
    PlantSpecies("tulip", "郁金香", listOf(0, 50, 150, 300, 620), listOf("种球", "破土", "长叶", "花苞", "郁金香盛开"), "把耐心藏进土里，等一朵春天。", 14),
    PlantSpecies("strawberry", "草莓", listOf(0, 40, 120, 260, 520), listOf("种子", "幼苗", "三出叶", "开花", "红果成熟"), "日复一日，也会结出甜甜的果实。", 12),
    PlantSpecies("monstera", "龟背竹", listOf(0, 55, 170, 360, 720), listOf("种子", "新芽", "心形叶", "初次开孔", "阔叶成株"), "在自己的节奏里，长成舒展的模样。", 18),
    PlantSpecies("cactus", "仙人掌", listOf(0, 35, 110, 240, 480), listOf("种子", "球形幼苗", "棱刺初生", "茎体长大", "开花成株"), "慢一点也没关系，坚韧一直在生长。", 10),
)

object GardenLogic {
    const val PLOT_COUNT = 6
    const val WATER_BONUS = 5
    const val FERTILIZE_BONUS = 8

    fun species(id: String) = plantSpeciesCatalog.firstOrNull { it.id == id }

    fun growth(
        plant: GardenPlant,
        earned: Int,
        today: LocalDate = LocalDate.now(),
        careDays: Int? = null,
    ): PlantGrowth {
        // An unknown species falls back to the first catalog entry.
        val item = species(plant.speciesId) ?: plantSpeciesCatalog.first()
        // A plant's own thresholds are used only when there are five and each is larger than the
        // one before.
        val t = plant.thresholds.takeIf { it.size == 5 && it.zipWithNext().all { p -> p.second > p.first } } ?: item.thresholds
        val top = t.last()
        // Effort points are computed in Long to avoid overflow and clamped to 0..top; a stored
        // growthPoints is taken as is. Example: earned 700, startEffort 500 and careBonus 13 give
        // 213.
        val points = when {
            plant.harvested -> top
            plant.growthPoints != null -> plant.growthPoints
            else -> (earned.toLong() - plant.startEffort + plant.careBonus).coerceIn(0L, top.toLong()).toInt()
        }
        // The planting day counts as day 1, and an unparsable plantedAt also gives 1.
        val days = careDays?.coerceAtLeast(0) ?: runCatching {
            (ChronoUnit.DAYS.between(LocalDate.parse(plant.plantedAt), today) + 1)
                .coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
        }.getOrDefault(1)
        val daysUntil = if (plant.harvested) 0 else (plant.minGrowingDays - days).coerceAtLeast(0)
        // indexOfLast yields -1 when points are below the first threshold, hence the floor of 0.
        val rawIndex = t.indexOfLast { points >= it }
        // The final stage is only reachable once the minimum growing days have passed.
        val index = rawIndex.coerceAtLeast(0).coerceAtMost(if (daysUntil > 0) 3 else 4)
        val next = t.getOrNull(index + 1)
        // Sunflower with 300 points gives index 3, next 500 and ratio (300-260)/(500-260) ≈ 0.17;
        // with 500 points held at index 3 by the day rule, the ratio clamps to 1.
        val ratio = if (next == null) 1f else {
            ((points - t[index]).toFloat() / (next - t[index])).coerceIn(0f, 1f)
        }
        // Full points alone are not enough: the minimum growing days must also have passed.
        val ready = plant.harvested || (points >= top && days >= plant.minGrowingDays)
        return PlantGrowth(points, index, item.stages[index], next, ratio, points.toFloat() / top, ready, if (points < top) top - points else 0, days, daysUntil)
    }

    // With no plants the result is just the earned total (negative counts as 0); harvested plants
    // still raise the floor.
    fun nextStart(plants: List<GardenPlant>, earned: Int): Long {
        val points = earned.coerceAtLeast(0).toLong()
        return maxOf(points, plants.maxOfOrNull { it.startEffort + it.thresholds.last() } ?: 0L)
    }

    // unlockedPlots is clamped to 1..PLOT_COUNT, and only unharvested plants occupy a plot. Null
    // means every unlocked plot is taken.
    fun firstFreePlot(
        plants: List<GardenPlant>,
        unlockedPlots: Int = PLOT_COUNT,
    ): Int? =
        (0 until unlockedPlots.coerceIn(1, PLOT_COUNT)).firstOrNull { plot ->
            plants.none { !it.harvested && it.plot == plot }
        }

    // Returns a user-facing message, or null when care is allowed; same-day checks compare the
    // stored string with today's ISO date, so each kind works once per day.
    fun careError(plant: GardenPlant, kind: String, today: LocalDate) = when {
        plant.harvested -> "这株植物已经收藏了"
        kind !in setOf("water", "fertilize") -> "没有找到这种照料方式"
        kind == "water" && plant.lastWateredOn == today.toString() -> "今天已经给它浇过水了"
        kind == "fertilize" && plant.lastFertilizedOn == today.toString() -> "今天已经给它施过肥了"
        else -> null
    }

    // Does no checks of its own, so the once-a-day limit holds only if careError is consulted
    // first.
    fun caredPlant(plant: GardenPlant, kind: String, today: LocalDate): GardenPlant = when (kind) {
        "water" -> plant.copy(
            careBonus = (plant.careBonus + WATER_BONUS).coerceAtMost(1_000_000),
            lastWateredOn = today.toString(),
        )
        "fertilize" -> plant.copy(
            careBonus = (plant.careBonus + FERTILIZE_BONUS).coerceAtMost(1_000_000),
            lastFertilizedOn = today.toString(),
        )
        else -> plant
    }
}

/**
 * growthPoints is written only when set, so reading back with has() restores null rather than
 * zero.
 */
fun GardenPlant.toGardenJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("speciesId", speciesId)
    .put("startEffort", startEffort)
    .put("harvested", harvested)
    .put("plantedAt", plantedAt)
    .put("harvestedAt", harvestedAt)
    .put("thresholds", JSONArray(thresholds))
    .put("minGrowingDays", minGrowingDays)
    .put("plot", plot)
    .put("careBonus", careBonus)
    .put("lastWateredOn", lastWateredOn)
    .put("lastFertilizedOn", lastFertilizedOn)
    .put("harvestedPoints", harvestedPoints)
    .also { json ->
        growthPoints?.let { json.put("growthPoints", it) }
    }

/**
 * A row with an unknown species or a blank id yields null, which also keeps the later
 * getString("id") from failing.
 */
fun gardenPlantFromJson(row: JSONObject): GardenPlant? {
    val speciesId = row.optString("speciesId")
    if (GardenLogic.species(speciesId) == null || row.optString("id").isBlank()) return null
    // A stored threshold array is kept only with five entries, a leading 0 and strict increase.
    val item = GardenLogic.species(speciesId)!!
    // Harvested rows without valid stored thresholds get fixed per-species values.
    val saved = row.optJSONArray("thresholds")?.let { array ->
        List(array.length()) { array.optInt(it) }
            .takeIf { it.size == 5 && it.first() == 0 && it.zipWithNext().all { p -> p.second > p.first } }
    } ?: if (row.optBoolean("harvested")) when (speciesId) {
        "sunflower" -> listOf(0, 10, 30, 60, 100)
        "mint" -> listOf(0, 8, 20, 40, 60)
        "hydrangea" -> listOf(0, 15, 40, 80, 120)
        else -> item.thresholds
    } else item.thresholds
    // minGrowingDays defaults to 0 for a harvested row without a thresholds key; a missing
    // growthPoints key stays null so growth derives points from effort.
    return GardenPlant(
        id = row.getString("id"),
        speciesId = speciesId,
        startEffort = row.optLong("startEffort", 0).coerceIn(0L, Int.MAX_VALUE.toLong()),
        harvested = row.optBoolean("harvested"),
        plantedAt = row.optString("plantedAt"),
        harvestedAt = row.optString("harvestedAt"),
        thresholds = saved,
        minGrowingDays = row.optInt(
            "minGrowingDays",
            if (row.optBoolean("harvested") && !row.has("thresholds")) 0 else item.minGrowingDays,
        ).coerceIn(0, 365),
        plot = row.optInt("plot", 0).coerceIn(0, GardenLogic.PLOT_COUNT - 1),
        careBonus = row.optInt("careBonus", 0).coerceIn(0, 1_000_000),
        lastWateredOn = row.optString("lastWateredOn"),
        lastFertilizedOn = row.optString("lastFertilizedOn"),
        harvestedPoints = row.optInt("harvestedPoints", 0).coerceIn(0, 1_000_000),
        growthPoints = row.takeIf { it.has("growthPoints") }
            ?.optInt("growthPoints", 0)?.coerceAtLeast(0),
    )
}
