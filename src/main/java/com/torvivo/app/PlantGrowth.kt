package com.torvivo.app

/** 植物当前的生长状态 */
data class PlantGrowth(
    val points: Int,
    val stage: Int,
    val stageName: String,
    val nextThreshold: Int?,
    /** 当前阶段内完成度 */
    val stageProgress: Float,
    /** 总体完成度 */
    val totalProgress: Float,
    val isMature: Boolean,
    val remaining: Int,
    // 已生长天数 / 剩余天数
    val growingDays: Int = 1,
    val remainingDays: Int = 0
)
