/*
 * A plain stand-in for the weather provider, on the server replacement (see Server.kt). It knows no
 * real weather: the kind, label and temperature are computed from the coordinates the app sends and
 * the time it is asked (colder toward the poles and at night, the kind picked from the place and the
 * hour, snow only below zero), and observedAt is that time.
 */
package com.torvivo.server

import java.time.Instant
import java.time.ZoneOffset
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin
import org.json.JSONObject

class Weather(private val server: TorvivoServer) {
    private val kinds = listOf("clear" to "晴", "cloudy" to "多云", "rain" to "小雨", "fog" to "有雾", "storm" to "雷阵雨")

    init {
        server.route("POST", "/weather") { call ->
            val latitude = call.body.optDouble("latitude", Double.NaN)
            val longitude = call.body.optDouble("longitude", Double.NaN)
            if (!(latitude in -90.0..90.0 && longitude in -180.0..180.0)) throw Fail(400, "位置信息不正确")
            val now = Instant.now()
            // The local solar hour: 15 degrees of longitude make an hour.
            val hour = (now.atZone(ZoneOffset.UTC).let { it.hour + it.minute / 60.0 } + longitude / 15 + 24) % 24
            val temperature = (30 - abs(latitude) * 0.6 + 5 * sin((hour - 9) / 24 * 2 * PI)).roundToInt()
            val (kind, label) = if (temperature <= 0) "snow" to "小雪"
                else kinds[floor(abs(latitude * 7 + longitude * 3) + hour / 3).toInt() % kinds.size]
            JSONObject().put("kind", kind).put("label", label).put("temperature", temperature).put("observedAt", now.toString())
        }
    }
}
