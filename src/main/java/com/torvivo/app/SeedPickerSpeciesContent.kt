/*
 * Draws the body of one species card in the seed picker: an illustration, the name, and a muted
 * line with maturity and minimum growing days.
 */
package com.torvivo.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Card body for one species. It is the caller's ColumnScope content, so its children stack inside
 * the caller's Column.
 */
internal class SeedPickerSpeciesContent(
    private val species: PlantSpecies,
) : @Composable (ColumnScope) -> Unit {
    /**
     * The scope parameter is never used.
     */
    @Composable
    override fun invoke(scope: ColumnScope) {
    // The illustration fills the card's width at a fixed height of 95dp. The argument 4 is passed
    // through unchanged.
    PlantIllustration(species.id, 4, Modifier.fillMaxWidth().height(95.dp))
    Text(species.name, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    // Shows maturity and minimum growing days in small muted text, 5dp below the bold name.
    Text("${species.maturity} 成长 · ${species.minGrowingDays} 天", modifier = Modifier.padding(top = 5.dp), color = Muted, fontSize = 11.sp)
    }
}
