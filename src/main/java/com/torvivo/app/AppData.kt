/*
 * Converts between org.json rows and the app's User, Habit and Team models, filling defaults and
 * clamping numbers on read, and turns a profile into a canonical string. The parse functions rely
 * on the two JSONArray helpers to walk arrays. habitJson writes every Habit field back under the
 * same keys parseHabit reads. canonicalProfile blanks local-only fields and then prints keys in
 * sorted order, so two profiles with the same shared content give the same string whatever their
 * key order.
 */
package com.torvivo.app

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Elements that are not objects make optJSONObject return null and are dropped, so the list can be
 * shorter than length().
 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * A null receiver gives an empty list rather than throwing, so callers can pass optJSONArray
 * results directly.
 */
fun JSONArray?.strings(): List<String> =
    this?.let { array -> (0 until array.length()).map(array::optString) } ?: emptyList()

/**
 * Maps a stored theme name onto the current set: "mint" becomes "forest", "coral" becomes
 * "sunset", and the five listed names pass through unchanged. Any other value, including an empty
 * one, falls back to "rain"; for example "desert" gives "rain".
 */
fun migrateTheme(value: String): String = when (value) {
    "forest", "mint" -> "forest"
    "orchard", "balcony", "rain", "snow", "coast" -> value
    "sunset", "coral" -> "sunset"
    else -> "rain"
}

/**
 * Forces version 6, fills planRevision, planChanges and analysisCoverage with defaults when
 * absent, and empties notes, noteImages and pendingJournals. Profiles that differ only in those
 * three fields therefore give the same string.
 */
fun canonicalProfile(profile: JSONObject): String {
    // Reparsing the profile's toString gives a separate copy, so the put calls below leave the
    // caller's object untouched.
    val withoutLocalState = JSONObject(profile.toString())
        .put("version", 6)
        .put("planRevision", profile.optInt("planRevision", 0))
        .put("planChanges", profile.optJSONArray("planChanges") ?: JSONArray())
        .put("analysisCoverage", profile.optJSONObject("analysisCoverage") ?: JSONObject())
        .put("notes", JSONObject())
        .put("noteImages", JSONObject())
        .put("pendingJournals", JSONArray())
    return canonicalSnapshot(withoutLocalState)
}

/**
 * Object keys are sorted and no whitespace is added; arrays keep their order. For example,
 * {"b":1,"a":[true]} becomes {"a":[true],"b":1}.
 */
private fun canonicalSnapshot(value: Any?): String = when (value) {
    is JSONObject -> value.keys().asSequence().sorted().joinToString(prefix = "{", postfix = "}") { key ->
        "${JSONObject.quote(key)}:${canonicalSnapshot(value.opt(key))}"
    }
    is JSONArray -> (0 until value.length()).joinToString(prefix = "[", postfix = "]") { index ->
        canonicalSnapshot(value.opt(index))
    }
    is String -> JSONObject.quote(value)
    // A Kotlin null from opt and the JSON null sentinel both print as null, so a missing value and
    // an explicit null render alike.
    null, JSONObject.NULL -> "null"
    else -> value.toString()
}

/**
 * username and nickname are required, and getString throws JSONException if either is absent;
 * avatar and shareProgress fall back to defaults.
 */
fun parseUser(row: JSONObject): User = User(
    username = row.getString("username"),
    nickname = row.getString("nickname"),
    avatar = row.optString("avatar", "preset:leaf"),
    shareProgress = row.optBoolean("shareProgress")
)

/**
 * Out-of-range day numbers are filtered out and repeats merge in the set, so [1,9,1] gives {1}; a
 * missing array means all seven days, but an empty array gives no days. target is clamped to
 * 1..1000, so 0 becomes 1. startDate falls back to createdAt, then to today. Any cycle other than
 * "weekly" becomes "daily".
 */
fun parseHabit(row: JSONObject): Habit = Habit(
    id = row.getString("id"),
    title = row.getString("title"),
    subtitle = row.optString("subtitle"),
    icon = row.optString("icon", "spark"),
    color = row.optInt("color", 0),
    days = row.optJSONArray("days")?.let { array -> (0 until array.length()).map(array::optInt).filter { it in 1..7 }.toSet() }
        ?: (1..7).toSet(),
    createdAt = row.optString("createdAt", LocalDate.now().toString()),
    archived = row.optBoolean("archived"),
    target = row.optInt("target", 1).coerceIn(1, 1000),
    unit = row.optString("unit", "次"),
    period = row.optString("period", "anytime"),
    reward = row.optInt("reward", 10).coerceIn(0, 10000),
    penalty = row.optInt("penalty", 0).coerceIn(0, 10000),
    reminderTime = row.optString("reminderTime"),
    startDate = row.optString("startDate", row.optString("createdAt", LocalDate.now().toString())),
    endDate = row.optString("endDate"),
    totalGoal = row.optInt("totalGoal", 0),
    paused = row.optBoolean("paused"),
    deletedOn = row.optString("deletedOn"),
    planBaseRevision = row.optInt("planBaseRevision", 0),
    cycle = if (row.optString("cycle", "daily") == "weekly") "weekly" else "daily"
)

/**
 * days is written sorted, so {7,1,3} is stored as [1,3,7] and the output stays stable between
 * saves.
 */
fun habitJson(habit: Habit): JSONObject = JSONObject()
    .put("id", habit.id)
    .put("title", habit.title)
    .put("subtitle", habit.subtitle)
    .put("icon", habit.icon)
    .put("color", habit.color)
    .put("days", JSONArray(habit.days.sorted()))
    .put("createdAt", habit.createdAt)
    .put("archived", habit.archived)
    .put("target", habit.target)
    .put("unit", habit.unit)
    .put("period", habit.period)
    .put("reward", habit.reward)
    .put("penalty", habit.penalty)
    .put("reminderTime", habit.reminderTime)
    .put("startDate", habit.startDate)
    .put("endDate", habit.endDate)
    .put("totalGoal", habit.totalGoal)
    .put("paused", habit.paused)
    .put("deletedOn", habit.deletedOn)
    .put("planBaseRevision", habit.planBaseRevision)
    .put("cycle", habit.cycle)

/**
 * id, name, code and members are required and throw if absent. A member's progress stays null when
 * its object is missing. A goal progress entry's current is null when it is missing or explicitly
 * null, and its target falls back to the goal's target, then to 1.
 */
fun parseTeam(row: JSONObject): Team = Team(
    id = row.getString("id"),
    name = row.getString("name"),
    goal = row.optString("goal"),
    code = row.getString("code"),
    members = row.getJSONArray("members").objects().map { member ->
        TeamMember(
            id = member.getString("id"),
            nickname = member.getString("nickname"),
            checkedIn = member.optBoolean("checkedIn"),
            avatar = member.optString("avatar", "preset:leaf"),
            shareProgress = member.optBoolean("shareProgress"),
            progress = member.optJSONObject("progress")?.let { progress ->
                TeamProgress(
                    date = progress.optString("date"),
                    completed = progress.optInt("completed"),
                    total = progress.optInt("total"),
                    tasks = progress.optJSONArray("tasks")?.objects()?.map { task ->
                        TeamTask(
                            title = task.optString("title"),
                            current = task.optInt("current"),
                            target = task.optInt("target", 1),
                            unit = task.optString("unit")
                        )
                    }.orEmpty()
                )
            }
        )
    },
    checkedCount = row.optInt("checkedCount"),
    ownerId = row.optString("ownerId"),
    cover = row.optString("cover"),
    description = row.optString("description", row.optString("goal")),
    goals = row.optJSONArray("goals")?.objects()?.map { goal ->
        TeamGoal(
            id = goal.getString("id"),
            title = goal.getString("title"),
            description = goal.optString("description"),
            target = goal.optInt("target", 1),
            unit = goal.optString("unit", "次"),
            cover = goal.optString("cover"),
            createdBy = goal.optString("createdBy"),
            status = goal.optString("status", "active"),
            progress = goal.optJSONArray("progress")?.objects()?.map { item ->
                TeamGoalProgress(
                    userId = item.getString("userId"),
                    current = if (item.isNull("current")) null else item.optInt("current"),
                    target = item.optInt("target", goal.optInt("target", 1))
                )
            }.orEmpty(),
            icon = goal.optString("icon", "spark"),
            color = goal.optInt("color", 0),
            period = goal.optString("period", "anytime"),
            cycle = if (goal.optString("cycle", "daily") == "weekly") "weekly" else "daily",
            days = goal.optJSONArray("days")?.let { array -> (0 until array.length()).map(array::optInt).filter { it in 1..7 }.toSet() }
                ?: (1..7).toSet(),
            startDate = goal.optString("startDate"),
            endDate = goal.optString("endDate"),
            totalGoal = goal.optInt("totalGoal", 0),
            reward = goal.optInt("reward", 10).coerceIn(0, 10000),
            penalty = goal.optInt("penalty", 0).coerceIn(0, 10000),
            reminderTime = goal.optString("reminderTime"),
            paused = goal.optBoolean("paused")
        )
    }.orEmpty()
)
