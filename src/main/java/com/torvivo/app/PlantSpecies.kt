package com.torvivo.app

/**
 * 植物物种：各阶段阈值、阶段名称、描述与最少培育天数。
 */
data class PlantSpecies(
    val id: String,
    val name: String,
    val thresholds: List<Int>,
    val stages: List<String>,
    val description: String,
    /** 最少培育天数 */
    val minGrowingDays: Int
) {
    /** 成熟所需点数，即最后一个阈值 */
    val maturity: Int get() = thresholds.last()
}
