package com.torvivo.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin

/** 一条矢量路径及其填充、描边样式。 */
data class ScenePath(
    val path: Path,
    val fill: Color,
    val stroke: Color,
    val width: Float,
    val cap: StrokeCap,
    val join: StrokeJoin
)
