/* Gardens: the plants of each user's synced records, their care and the visit bonus, on the server replacement (see Server.kt). */
package com.torvivo.server

import com.torvivo.app.GardenLogic
import com.torvivo.app.GardenPlant
import com.torvivo.app.GardenResource
import com.torvivo.app.HabitLogic
import com.torvivo.app.dayHabitFromJson
import com.torvivo.app.gardenPlantFromJson
import com.torvivo.app.toGardenJson
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/** What plots 4, 5 and 6 cost in growth. */
private val PLOT_COSTS = listOf(600, 1500, 3000)

/**
 * Plants grow with the owner's effort, counted from their synced records as the app counts it.
 * Care, collecting and plots are kept here, over the records' plants, so the records' revision never
 * moves; the app stores the plants it is served and uploads them with its records.
 */
class Gardens(private val server: TorvivoServer) {
    /** Plants as care or collecting left them, by owner and plant id. */
    private val tended = mutableMapOf<String, MutableMap<String, GardenPlant>>()
    /** "date|owner|visitor|kind" for each care given. */
    private val given = mutableSetOf<String>()
    /** Growth earned by caring for teammates' plants, growth spent on plots, and plots open, by user. */
    private val bonus = mutableMapOf<String, Int>()
    private val spent = mutableMapOf<String, Int>()
    private val plots = mutableMapOf<String, Int>()
    /** The bonus each handled request gave, by "user|requestId", so a repeat changes nothing. */
    private val handled = mutableMapOf<String, Int>()

    init {
        server.route("GET", "/gardens/{owner}") { call -> garden(call.user, owner(call), 0, "") }
        server.route("POST", "/gardens/{owner}/care") { call -> care(call.user, owner(call), call.body) }
    }

    private fun owner(call: Call): Account {
        val owner = server.accounts[call.param("owner")] ?: throw Fail(404, "没有找到这座花园")
        if (owner.id != call.user.id && !server.teammates(call.user.id, owner.id)) throw Fail(403, "只能去小队伙伴的花园串门")
        return owner
    }

    private fun earned(owner: String, today: LocalDate): Int {
        val profile = server.profiles[owner]?.second ?: return 0
        val days = profile.optJSONObject("days") ?: JSONObject()
        val counts = profile.optJSONObject("dailyCounts") ?: JSONObject()
        return HabitLogic.totals(
            days.keys().asSequence().associateWith { date -> days.getJSONObject(date).let { day -> day.keys().asSequence().associateWith { dayHabitFromJson(day.getJSONObject(it)) } } },
            counts.keys().asSequence().associateWith { date -> counts.getJSONObject(date).let { day -> day.keys().asSequence().associateWith { day.optInt(it) } } },
            profile.optString("introduced"), today.toString(), 0,
        ).earned
    }

    private fun plants(owner: String): List<GardenPlant> {
        val rows = server.profiles[owner]?.second?.optJSONArray("gardenPlants") ?: JSONArray()
        return (0 until rows.length()).mapNotNull { rows.optJSONObject(it)?.let(::gardenPlantFromJson) }
            .map { tended[owner]?.get(it.id) ?: it }
    }

    private fun resource(owner: String, plants: List<GardenPlant>, today: LocalDate): GardenResource {
        val open = plots[owner] ?: 3
        return GardenResource(
            wallet = plants.sumOf { it.harvestedPoints } + (bonus[owner] ?: 0) - (spent[owner] ?: 0),
            unlockedPlots = open, unlockCost = PLOT_COSTS.getOrElse(open - 3) { 0 }, serverDate = today.toString(),
        )
    }

    private fun garden(user: Account, owner: Account, myBonus: Int, message: String): JSONObject {
        val today = LocalDate.now()
        val plants = plants(owner.id)
        val resource = resource(owner.id, plants, today)
        return JSONObject()
            .put("owner", JSONObject().put("id", owner.id).put("nickname", owner.nickname).put("avatar", owner.avatar))
            .put("plants", JSONArray(plants.map { it.toGardenJson() }))
            .put("effortEarned", earned(owner.id, today))
            .put("serverDate", today.toString())
            .put("message", message)
            .put("myBonus", myBonus)
            .put("wateredToday", "$today|${owner.id}|${user.id}|water" in given)
            .put("fertilizedToday", "$today|${owner.id}|${user.id}|fertilize" in given)
            .put("resource", JSONObject().put("wallet", resource.wallet).put("unlockedPlots", resource.unlockedPlots)
                .put("unlockCost", resource.unlockCost).put("serverDate", resource.serverDate))
    }

    private fun care(user: Account, owner: Account, body: JSONObject): JSONObject {
        val requestId = body.optString("requestId").ifBlank { throw Fail(400, "缺少请求编号") }
        handled["${user.id}|$requestId"]?.let { return garden(user, owner, it, "") }
        val today = LocalDate.now()
        val kind = body.optString("kind")
        val own = user.id == owner.id
        val plants = plants(owner.id)
        var myBonus = 0
        val message = if (kind == "unlock") {
            if (!own) throw Fail(403, "只能解锁自己的花田")
            val resource = resource(owner.id, plants, today)
            if (!resource.canUnlock) throw Fail(409, if (resource.unlockedPlots >= GardenLogic.PLOT_COUNT) "花田已经全部解锁了" else "生长值还差 ${resource.unlockCost - resource.wallet}，先收集成熟的植物吧")
            plots[owner.id] = resource.unlockedPlots + 1
            spent[owner.id] = (spent[owner.id] ?: 0) + resource.unlockCost
            "第 ${resource.unlockedPlots + 1} 块花田解锁了"
        } else {
            val plant = plants.firstOrNull { it.id == body.optString("plantId") } ?: throw Fail(404, "没有找到这株植物")
            val after = if (kind == "harvest") {
                if (!own) throw Fail(403, "只能收集自己花园里的植物")
                if (plant.harvested) throw Fail(409, "这株植物已经收藏了")
                val growth = GardenLogic.growth(plant, earned(owner.id, today), today)
                if (!growth.isMature) throw Fail(409, "还没有成熟，再陪它长一长")
                plant.copy(harvested = true, harvestedAt = today.toString(), harvestedPoints = growth.points)
            } else {
                // A visitor cares once a day per kind in each garden; the owner's care marks the plant.
                val mark = if ("$today|${owner.id}|${user.id}|$kind" in given) today.toString() else ""
                GardenLogic.careError(if (own) plant else plant.copy(lastWateredOn = mark, lastFertilizedOn = mark), kind, today)?.let { throw Fail(409, it) }
                val cared = GardenLogic.caredPlant(plant, kind, today)
                given += "$today|${owner.id}|${user.id}|$kind"
                if (own) cared else plant.copy(careBonus = cared.careBonus).also {
                    myBonus = cared.careBonus - plant.careBonus
                    bonus[user.id] = (bonus[user.id] ?: 0) + myBonus
                }
            }
            tended.getOrPut(owner.id) { mutableMapOf() }[plant.id] = after
            when {
                kind == "harvest" -> "收进了花园收藏，第 ${plant.plot + 1} 块花田空出来了"
                own -> "照料好了，它多长了 ${after.careBonus - plant.careBonus} 点"
                else -> "帮 TA 照料好了，你的花园也得到 $myBonus 点生长值"
            }
        }
        handled["${user.id}|$requestId"] = myBonus
        return garden(user, owner, myBonus, message)
    }
}
