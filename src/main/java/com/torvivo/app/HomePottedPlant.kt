package com.torvivo.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** The plant growing in the own garden, potted on the profile and sync pages; a tap opens the garden. */
@Composable
fun HomePottedPlant(store: AppStore, modifier: Modifier = Modifier) {
    val plant = store.gardenPlants.filter { !it.harvested }.sortedWith(PlantPlotOrder()).firstOrNull()
    var open by remember { mutableStateOf(false) }
    PaperCard(modifier.fillMaxWidth().clickable(onClickLabel = "打开我的花园") { open = true }) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            if (plant == null) {
                PlantIllustration("sunflower", 0, Modifier.weight(1f, fill = false))
                Text("花园里还空着，去种下第一颗种子吧", color = Muted, fontSize = 12.sp)
            } else {
                val growth = store.plantGrowth(plant)
                PlantIllustration(plant.speciesId, growth.stage, Modifier.weight(1f, fill = false))
                Text("${store.plantSpecies.firstOrNull { it.id == plant.speciesId }?.name.orEmpty()} · ${growth.stageName}", fontWeight = FontWeight.Bold, fontSize = 14.sp)
            }
        }
    }
    if (open) Dialog({ open = false }, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = Paper) { GardenScreen(store) { open = false } }
    }
}
