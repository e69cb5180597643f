/*
 * Holds the Compose state behind the nearby-weather display: a per-account on/off switch kept in
 * preferences, the location permission, and the latest server reply with its loading and error
 * flags. refresh() gets a coarse location, rounds it, posts it to the weather endpoint and keeps
 * the reply only if nothing invalidated it meanwhile. Disabling, losing permission or going to the
 * background bumps a generation counter and cancels the held Job, which stale refreshes check
 * before writing. refresh() does nothing until foregroundChanged(true) has been called. visualKind
 * and label derive what to draw and show from this state.
 */
package com.torvivo.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.core.location.LocationManagerCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import org.json.JSONObject

class WeatherState(
    private val context: Context,
    private val store: AppStore,
    private val locate: suspend (Context) -> Location? = ::foregroundLocation,
) {
    private val prefs = context.getSharedPreferences("torvivo_weather", Context.MODE_PRIVATE)
    /**
     * Keying on server and user lets each login keep its own switch.
     */
    private val account = "${store.serverUrl}:${store.onlineUserId}"
    var enabled by mutableStateOf(prefs.getBoolean(account, false)); private set
    var permission by mutableStateOf(locationAllowed(context)); private set
    var loading by mutableStateOf(false); private set
    var result by mutableStateOf<JSONObject?>(null); private set
    var error by mutableStateOf<String?>(null); private set
    private var foreground = false
    // Bumped whenever an in-flight refresh should be discarded.
    private var generation = 0
    private var refreshJob: Job? = null
    /**
     * Only a reply observed within the last 90 minutes counts; a future timestamp gives negative
     * minutes, and a missing or unparseable observedAt fails the check, so both yield "none", as
     * does a reply 120 minutes old.
     */
    val visualKind: String
        get() = if (!enabled || !permission) "none" else result?.let { current ->
            val fresh = runCatching {
                Duration.between(Instant.parse(current.getString("observedAt")), Instant.now()).toMinutes() in 0..90
            }.getOrDefault(false)
            if (fresh) current.optString("kind") else null
        } ?: "none"
    val label: String
        get() = when {
            !enabled -> "附近天气"
            !permission -> "定位未授权"
            loading && result == null -> "正在看天气"
            error != null -> "天气待更新"
            result != null -> "${result!!.optString("label")} ${result!!.optInt("temperature")}°"
            else -> "等待天气"
        }

    fun enableWeather(value: Boolean) {
        // Any refresh still in flight compares against this counter and discards its reply.
        generation++
        enabled = value
        prefs.edit().putBoolean(account, value).apply()
        if (!value) {
            stopRefresh()
            result = null; error = null
        }
    }

    private fun stopRefresh() {
        // Clearing loading at once lets a new refresh start while the cancelled one is still
        // unwinding.
        refreshJob?.cancel()
        refreshJob = null
        loading = false
    }

    fun checkPermission() {
        permission = locationAllowed(context)
        if (!permission) {
            generation++
            stopRefresh()
            result = null
        }
    }

    fun foregroundChanged(value: Boolean) {
        foreground = value
        if (!value) {
            generation++
            stopRefresh()
        }
    }

    suspend fun refresh() {
        checkPermission()
        // The loading check allows only one refresh at a time; overlapping calls return
        // immediately.
        if (!enabled || !permission || !foreground || loading) return
        val token = generation
        // The calling coroutine's Job is stored, so stopRefresh cancels that whole coroutine, not
        // just this call.
        val job = coroutineContext[Job]
        refreshJob = job
        loading = true
        error = null
        try {
            val location = locate(context) ?: throw ApiException("暂时无法定位，请开启系统定位后重试")
            // Locating may suspend, so the state is rechecked before any request goes out.
            if (token != generation || !enabled || !foreground) return
            // Rounds to 0.1 degree, e.g. 31.2345 → 312.345 → 312 → 31.2, and −122.46 → −1224.6 →
            // −1225 → −122.5.
            val latitude = (location.latitude * 10).roundToInt() / 10.0
            val longitude = (location.longitude * 10).roundToInt() / 10.0
            val body = JSONObject().put("latitude", latitude).put("longitude", longitude)
            val response = store.authenticatedRequest("POST", "/weather", body) as JSONObject
            // Permission is read afresh here, so a revocation during the request drops the reply.
            if (token == generation && enabled && locationAllowed(context)) result = response
        } catch (failure: Exception) {
            // Cancellation is rethrown so it propagates and is never shown as a weather error.
            if (failure is CancellationException) throw failure
            if (token == generation) error = failure.message ?: "天气暂时无法更新"
        } finally {
            // Only the refresh still registered clears loading, because after stopRefresh a newer
            // refresh may already own the flag.
            if (refreshJob === job) {
                refreshJob = null
                loading = false
            }
        }
    }
}

fun locationAllowed(context: Context): Boolean =
    context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

/** A rough position of the device while the app is in front: the last known one, else a fresh fix. */
@Suppress("MissingPermission")
suspend fun foregroundLocation(context: Context): Location? {
    if (!locationAllowed(context)) return null
    val manager = context.getSystemService(LocationManager::class.java) ?: return null
    // Providers are tried in order network, passive, GPS; a provider whose check throws counts as
    // disabled, and if none is enabled the result is null.
    val provider = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER, LocationManager.GPS_PROVIDER)
        .firstOrNull { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) } ?: return null
    // A cached fix is returned whatever its age.
    manager.getLastKnownLocation(provider)?.let { return it }
    // Otherwise waits for one fresh fix; cancelling the coroutine cancels the request through the
    // signal, and a null fix resumes with null.
    return suspendCancellableCoroutine { continuation ->
        val signal = CancellationSignal()
        continuation.invokeOnCancellation { signal.cancel() }
        LocationManagerCompat.getCurrentLocation(manager, provider, signal, context.mainExecutor) { continuation.resume(it) }
    }
}
