/*
 * Converts plan changes and AI settings to and from JSON, and decides when a plan change applies.
 * parsePlan reads and checks a row, toPlanJson writes the same keys back, and jsonRows and
 * jsonDays unpack arrays leniently.
 */
package com.torvivo.app

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

fun PlanChange.isEffective(date: LocalDate, today: LocalDate, now: Instant): Boolean {
    val start = LocalDate.parse(effectiveDate)
    // Days after the start always qualify. For today, the start must also have been reached in the
    // plan's own timezone, so a change starting today waits while that zone is still on the
    // previous day.
    return date >= start && (date != today || now.atZone(ZoneId.of(timezone)).toLocalDate() >= start)
}

fun jsonRows(array: JSONArray?): List<JSONObject> =
    if (array == null) emptyList() else (0 until array.length()).mapNotNull { index ->
        array.optJSONObject(index)
    }

fun jsonDays(array: JSONArray?): Set<Int> = if (array == null) emptySet() else
    (0 until array.length()).map(array::optInt).filter { it in 1..7 }.toSet()

fun PlanChange.toPlanJson(): JSONObject =
    JSONObject()
        .put("id", id)
        .put("suggestionId", suggestionId)
        .put("habitId", habitId)
        .put("revision", revision)
        .put("target", target)
        .put("days", JSONArray(days.sorted()))
        .put("effectiveDate", effectiveDate)
        .put("timezone", timezone)
        .put("confirmedAt", confirmedAt)
        .put("cancelled", cancelled)

fun parsePlan(row: JSONObject): PlanChange = PlanChange(
    id = row.getString("id"),
    suggestionId = row.getString("suggestionId"),
    habitId = row.getString("habitId"),
    revision = row.getInt("revision"),
    target = row.getInt("target"),
    days = jsonDays(row.getJSONArray("days")),
    effectiveDate = row.getString("effectiveDate"),
    timezone = row.getString("timezone"),
    confirmedAt = row.getString("confirmedAt"),
    cancelled = row.optBoolean("cancelled")
).also {
    // Failed checks throw IllegalArgumentException. The parse calls after them throw on malformed
    // date, zone or instant text, so the caller gets either a checked plan or an exception.
    require(it.id.isNotBlank() && it.habitId.isNotBlank() && it.revision > 0)
    require(it.target in 1..1000 && it.days.isNotEmpty())
    LocalDate.parse(it.effectiveDate)
    ZoneId.of(it.timezone)
    Instant.parse(it.confirmedAt)
}

fun parseAiSettings(response: JSONObject): AiSettings {
    val settings = response.getJSONObject("settings")
    return AiSettings(
        enabled = settings.optBoolean("enabled"),
        timezone = settings.optString("timezone", "Asia/Shanghai"),
        homeHiddenDate = settings.optString("homeHiddenDate"),
        providerAvailable = response.optBoolean("providerAvailable"),
        serverDate = response.optString("serverDate"),
        mutedCount = settings.optJSONArray("mutedHabits")?.length() ?: 0
    )
}
