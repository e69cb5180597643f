/*
 * Draws a garden either as the signed-in user's own or as a visit to another owner. A
 * LaunchedEffect loads the visit for that owner; the own garden then reads its plants and resource
 * from the store, a visit from the loaded GardenVisit. Server actions go through perform, which
 * sets busy, runs the call and keeps the returned visit and its message. Planting runs a
 * device-only seed picker that replaces the whole page while picking is set, and sharing opens a
 * sheet for one plant.
 */
package com.torvivo.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlinx.coroutines.launch

/** Most grown first, then by points, plot and id. */
private val GrowthOrder = ThenByPlantId(ThenByPlantPlot(ThenByGrowthPointsDescending(GrowthProgressDescending())))

/**
 * The own garden, or a teammate's when [ownerId] names one: plants in their plots, planting, care,
 * collecting, plots and the share card. Planting is kept on the device; everything else asks the server.
 */
@Composable
fun GardenScreen(store: AppStore, ownerId: String? = null, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val celebration = LocalCelebration.current
    // A visit to one's own id is treated as the own garden too, with planting, harvest and
    // sharing.
    val own = ownerId == null || ownerId == store.onlineUserId
    var visit by remember(ownerId) { mutableStateOf<GardenVisit?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // Kept as a State object instead of a delegate, so it can be handed to ClearSelectionButton
    // along with selectedSpecies.
    val busy = remember { mutableStateOf(false) }
    val selectedSpecies = remember { mutableStateOf<String?>(null) }
    var picking by remember { mutableStateOf(false) }
    var sharing by remember { mutableStateOf<GardenPlant?>(null) }
    // Keyed on the user id, so signing in or switching account loads again. Busy until the answer
    // is stored, so nothing is planted into a garden that the answer then replaces.
    LaunchedEffect(ownerId, store.onlineUserId) {
        busy.value = true
        // The try is the value: success stores the visit and clears the message with null, and a
        // failure shows gardenError's text instead.
        message = try {
            visit = store.loadGarden(ownerId)
            null
        } catch (error: Exception) {
            gardenError(error)
        } finally {
            busy.value = false
        }
    }
    // Busy is set before launching, so every button that checks it is already off while the call
    // runs.
    fun perform(action: suspend () -> GardenVisit) {
        busy.value = true
        scope.launch {
            try {
                // The returned visit replaces the shown one; a blank message becomes null, so no
                // empty line is shown.
                message = action().also { visit = it }.message.ifBlank { null }
            } catch (error: Exception) {
                message = gardenError(error)
            } finally {
                busy.value = false
            }
        }
    }
    // The owner id sent with care calls; for the own garden without a signed-in user it is the
    // empty string.
    val owner = ownerId ?: store.onlineUserId.orEmpty()
    val plants = if (own) store.gardenPlants else visit?.plants.orEmpty()
    // Until a visit loads, a teammate's garden shows no plants and a default GardenResource.
    val resource = if (own) store.gardenResource else visit?.resource ?: GardenResource()
    // Pairs each plant with its growth before sorting; the !! is reached only for a loaded visit,
    // because plants is empty for a visit while it is null.
    fun ordered(list: List<GardenPlant>) = list.map { it to if (own) store.plantGrowth(it) else visit!!.growth(it) }.sortedWith(GrowthOrder)
    // May be null, which hides the free-plot card; in the picker's heading null is shown as plot
    // 1.
    val freePlot = GardenLogic.firstFreePlot(plants, resource.unlockedPlots)
    // The picker replaces the garden page entirely; the return after it also skips the share
    // sheet.
    if (picking) {
        val chosen = store.plantSpecies.firstOrNull { it.id == selectedSpecies.value }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp), contentPadding = PaddingValues(vertical = 16.dp)) {
            // Plots are counted from zero, so freePlot 2 reads as plot 3.
            item { PageHeader("挑一颗种子", "种在第 ${(freePlot ?: 0) + 1} 块花田，陪你的努力一起长大") { SeedPickerDismissButton { picking = false; selectedSpecies.value = null }() } }
            message?.let { item { Text(it, color = Warning, fontSize = 13.sp) } }
            // With no species chosen a two-column grid is shown; picking one switches to its
            // detail card.
            if (chosen == null) {
                // chunked(2) turns five species into rows of 2, 2 and 1; the Spacer keeps the lone
                // card at half width.
                items(store.plantSpecies.chunked(2)) { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        row.forEach { species ->
                            PaperCard(Modifier.weight(1f).clickable { selectedSpecies.value = species.id }) { SeedPickerSpeciesContent(species)(this) }
                        }
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            } else item {
                PaperCard(Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(chosen.name, Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        ClearSelectionButton(selectedSpecies, busy)()
                    }
                    PlantIllustration(chosen.id, 4, Modifier.size(150.dp).align(Alignment.CenterHorizontally))
                    Text(chosen.description, color = Muted, fontSize = 13.sp)
                    Text("${chosen.stages.joinToString(" → ")} · 至少 ${chosen.minGrowingDays} 天", color = Muted, fontSize = 12.sp, modifier = Modifier.padding(vertical = 8.dp))
                    WoodButton("种下${chosen.name}", {
                        // plantSeed answers synchronously with an error text or null; only success
                        // closes the picker, and a failure keeps it open with the text shown above
                        // the cards.
                        message = store.plantSeed(chosen.id)
                        if (message == null) {
                            celebration?.show("plant", "「${chosen.name}」种下啦", "种下的植物会跟着你的努力值长大。")
                            picking = false
                            selectedSpecies.value = null
                        }
                    }, Modifier.fillMaxWidth(), !busy.value)
                }
            }
        }
        return
    }
    // Only unharvested plants are listed here; harvested ones go to the collection below.
    val active = ordered(plants.filter { !it.harvested })
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp), contentPadding = PaddingValues(bottom = 24.dp)) {
        item { DetailHeader(if (own) "我的花园" else "${visit?.owner?.nickname ?: "伙伴"}的花园", onBack) }
        item {
            PaperCard(Modifier.fillMaxWidth()) {
                // Shown only once the load has answered, for the own garden as well.
                visit?.let { Text("已获得努力值 ${it.effortEarned}", fontWeight = FontWeight.Bold) }
                if (own) {
                    Text("生长值 ${resource.wallet} · 花田 ${resource.unlockedPlots}/${GardenLogic.PLOT_COUNT}", color = Muted, fontSize = 13.sp)
                    // Only a resource that the server gave offers the next plot.
                    if (resource.serverDate.isNotBlank() && resource.unlockedPlots < GardenLogic.PLOT_COUNT) {
                        // With 3 plots unlocked the button offers plot 4; it stays visible but
                        // disabled while canUnlock is false or a call is running.
                        WoodButton("解锁第 ${resource.unlockedPlots + 1} 块花田 · ${resource.unlockCost} 生长值", {
                            perform { store.performGardenCare(owner, kind = "unlock") }
                        }, Modifier.fillMaxWidth().padding(top = 8.dp), resource.canUnlock && !busy.value, light = true)
                    }
                } else {
                    Text("帮 TA 浇水施肥，你的花园也会得到生长值", color = Muted, fontSize = 13.sp)
                }
            }
        }
        message?.let { item { Text(it, color = Warning, fontSize = 13.sp) } }
        // Keyed by plant id, so cards are matched by plant rather than by position when the order
        // changes after a care call.
        items(active, key = { it.first.id }) { (plant, growth) ->
            PaperCard(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PlantIllustration(plant.speciesId, growth.stage, Modifier.size(96.dp))
                    Column(Modifier.weight(1f).padding(start = 12.dp)) {
                        Text("${GardenLogic.species(plant.speciesId)?.name.orEmpty()} · ${growth.stageName}", fontWeight = FontWeight.Bold)
                        Text("第 ${plant.plot + 1} 块花田 · 第 ${growth.growingDays} 天", color = Muted, fontSize = 12.sp)
                        LinearProgressIndicator(progress = { growth.totalProgress }, modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp))
                        // Maturity is checked first, then missing points, and only then the days
                        // still to wait.
                        Text(when {
                            growth.isMature -> "已经成熟，可以收进花园收藏"
                            growth.remaining > 0 -> "还差 ${growth.remaining} 点成熟"
                            else -> "再陪它 ${growth.remainingDays} 天就成熟"
                        }, color = Muted, fontSize = 12.sp)
                    }
                }
                Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("water" to "浇水", "fertilize" to "施肥").forEach { (kind, label) ->
                        WoodButton(label, {
                            // The own garden is checked on the device against today by the store's
                            // clock, and a refusal is shown without a server call; a visit always
                            // goes to the server.
                            val refused = if (own) GardenLogic.careError(plant, kind, LocalDate.now(store.clock)) else null
                            if (refused != null) message = refused
                            else perform { store.performGardenCare(owner, plant.id, kind) }
                        }, Modifier.weight(1f), !busy.value, light = true)
                    }
                }
                // Harvest and share are offered only in the own garden, and harvest only for a
                // mature plant.
                if (own) Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (growth.isMature) WoodButton("收集", { perform { store.performGardenCare(owner, plant.id, "harvest") } }, Modifier.weight(1f), !busy.value)
                    WoodButton("分享", { sharing = plant }, Modifier.weight(1f), light = true)
                }
            }
        }
        if (own) {
            if (freePlot != null) item {
                PaperCard(Modifier.fillMaxWidth()) {
                    Text("第 ${freePlot + 1} 块花田还空着", fontWeight = FontWeight.Bold)
                    Text("种下的植物会跟着你的努力值长大。", color = Muted, fontSize = 12.sp)
                    // Clears any old message so the picker opens without it.
                    WoodButton("种下种子", { message = null; picking = true }, Modifier.fillMaxWidth().padding(top = 8.dp), !busy.value)
                }
            }
            // Harvested plants use the same GrowthOrder as the growing ones.
            val collection = ordered(plants.filter { it.harvested })
            if (collection.isNotEmpty()) item { SectionTitle("花园收藏", "成熟后收进来的植物") }
            items(collection, key = { it.first.id }) { (plant, growth) ->
                PaperCard(Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        PlantIllustration(plant.speciesId, growth.stage, Modifier.size(64.dp))
                        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                            Text(GardenLogic.species(plant.speciesId)?.name.orEmpty(), fontWeight = FontWeight.Bold)
                            Text("${plant.harvestedAt} 入园 · ${plant.harvestedPoints} 生长值", color = Muted, fontSize = 12.sp)
                        }
                        WoodButton("分享", { sharing = plant }, light = true)
                    }
                }
            }
        }
    }
    // Any plant card's share button sets sharing; the sheet's callback clears it.
    sharing?.let { plant -> GardenShareSheet(store, plant) { sharing = null } }
}
