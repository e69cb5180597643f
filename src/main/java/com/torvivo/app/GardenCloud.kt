/*
 * Loads and changes garden state over an authenticated HTTP API and turns each JSON reply into a
 * GardenVisit. Both loadGarden and performGardenCare need a signed-in account and run syncCloud
 * first, abort if it reports an error, send the request and parse the reply with parseGardenVisit.
 * They then throw away the result if the account or server changed while the call was running.
 * Only replies for the caller's own garden are stored through acceptGardenResponse, and
 * gardenError turns failures into user-facing text.
 */
package com.torvivo.app

import java.net.URLEncoder
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CancellationException

import org.json.JSONObject

internal fun parseGardenVisit(data: JSONObject): GardenVisit {
    val ownerJson = data.getJSONObject("owner")
    val plantsJson = data.optJSONArray("plants")
    val owner = GardenOwner(
        id = ownerJson.getString("id"),
        nickname = ownerJson.optString("nickname", "小步伙伴"),
        avatar = ownerJson.optString("avatar", "preset:leaf"),
    )
    // Array entries that are not JSON objects are dropped rather than failing the whole parse.
    val plants = if (plantsJson == null) emptyList() else (0 until plantsJson.length()).mapNotNull { index ->
        plantsJson.optJSONObject(index)?.let { gardenPlantFromJson(it) }
    }
    // A second pass over the same array: only plants carrying growthPoints get an entry, negative
    // values clamp to 0 (-5 becomes 0), and with duplicate ids toMap keeps the last.
    val growth = if (plantsJson == null) emptyMap() else (0 until plantsJson.length()).mapNotNull { index ->
        plantsJson.optJSONObject(index)?.takeIf { it.has("growthPoints") }?.let { item ->
            val id = item.optString("id")
            id to GardenRemoteGrowth(
                points = item.optInt("growthPoints").coerceAtLeast(0),
                growingDays = item.optInt("growingDays", 1).coerceAtLeast(0),
                isMature = item.optBoolean("isMature"),
            )
        }
    }.toMap()
    val resourceJson = data.optJSONObject("resource")
    // Missing fields fall back to defaults, serverDate to the device's current date. unlockedPlots
    // is clamped into 3..PLOT_COUNT, so a reported 1 becomes 3, and a missing resource object
    // yields a default GardenResource.
    return GardenVisit(
        owner = owner,
        plants = plants,
        effortEarned = data.optInt("effortEarned", 0),
        serverDate = data.optString("serverDate", LocalDate.now().toString()),
        message = data.optString("message"),
        myBonus = data.optInt("myBonus", 0),
        wateredToday = data.optBoolean("wateredToday"),
        fertilizedToday = data.optBoolean("fertilizedToday"),
        growthById = growth,
        resource = if (resourceJson == null) GardenResource() else GardenResource(
            wallet = resourceJson.optInt("wallet", 0),
            pending = resourceJson.optInt("pending", 0),
            unlockedPlots = resourceJson.optInt("unlockedPlots", 3).coerceIn(3, GardenLogic.PLOT_COUNT),
            unlockCost = resourceJson.optInt("unlockCost", 0),
            stealable = resourceJson.optInt("stealable", 0),
            serverDate = resourceJson.optString("serverDate"),
        ),
    )
}

suspend fun AppStore.loadGarden(ownerId: String? = null): GardenVisit {
    val accountId = onlineUserId
        ?: error("请登录后再查看花园")
    val targetId = ownerId ?: accountId
    val startServer = serverUrl
    // Syncing runs only when loading your own garden; a non-null error stops the request before it
    // is sent.
    val cloudError = if (targetId == accountId) syncCloud() else null
    check(cloudError == null) { "花园正在等待同步：$cloudError" }
    // The owner id is URL-encoded so it stays a single path segment; a reply that is not a JSON
    // object fails the cast.
    val response = authenticatedRequest(
        "GET",
        "/gardens/${URLEncoder.encode(targetId, "UTF-8")}",
    ) as JSONObject
    val visit = parseGardenVisit(response)
    // Rechecked after the suspension: a logout or server change during the request raises
    // IllegalStateException, which gardenError shows through its message.
    check(onlineUserId == accountId && serverUrl == startServer) { "账号已切换，请重新打开花园" }
    if (targetId == accountId) {
        acceptGardenResponse(visit.plants, visit.resource)
    }
    return visit
}

suspend fun AppStore.performGardenCare(
    ownerId: String,
    plantId: String? = null,
    kind: String,
    requestId: String = UUID.randomUUID().toString(),
    plot: Int? = null,
): GardenVisit {
    val accountId = onlineUserId
        ?: error("请登录后再照料花园")
    val startServer = serverUrl
    val cloudError = syncCloud()
    check(cloudError == null) { "请先完成记录同步，再照料花园：$cloudError" }
    // plantId and plot are added to the body only when they are non-null.
    val body = JSONObject().put("kind", kind).put("requestId", requestId)
    plantId?.let { body.put("plantId", it) }
    plot?.let { body.put("plot", it) }
    val response = authenticatedRequest(
        "POST",
        "/gardens/${URLEncoder.encode(ownerId, "UTF-8")}/care",
        body,
    ) as JSONObject
    val visit = parseGardenVisit(response)
    check(onlineUserId == accountId && serverUrl == startServer) { "账号已切换，请重新打开花园" }
    if (ownerId == accountId) {
        acceptGardenResponse(visit.plants, visit.resource)
        return visit
    }
    if (visit.myBonus > 0) {
        // Refresh the own garden so the earned bonus is stored locally; only cancellation is propagated.
        val refreshError = runCatching { loadGarden() }.exceptionOrNull()
        if (refreshError is CancellationException) throw refreshError
    }
    return visit
}

internal fun gardenError(error: Exception): String {
    // Cancellation is rethrown so that cancelling a coroutine is never turned into an error
    // message.
    if (error is CancellationException) throw error
    return when (error) {
        is ApiException -> error.message ?: "花园服务暂时不可用，请稍后重试"
        is IllegalStateException -> error.message ?: "花园暂时无法同步"
        else -> "暂时无法连接花园。种植记录保存在本机，浇水、施肥和采收需要联网。"
    }
}
