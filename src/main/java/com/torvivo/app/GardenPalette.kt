/*
 * Named Compose color theme: key, display name, story text and four colors.
 */
package com.torvivo.app

import androidx.compose.ui.graphics.Color

data class GardenPalette(
    val key: String,
    val name: String,
    val story: String,
    val green: Color,
    val light: Color,
    val paper: Color,
    val sky: Color,
)
