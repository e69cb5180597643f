/*
 * A plain stand-in for the AI provider, on the server replacement (see Server.kt): the daily and
 * weekly reviews, their suggestions and the review page's motivation line. It has no model and no
 * stock text: every figure and sentence is made from the user's synced records (habits, dailyCounts
 * and days, the per-day rules), so other records give another answer. It also keeps each user's
 * insight settings, the decisions on suggestions, the confirmed plan changes and the history.
 */
package com.torvivo.server

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

class Insights(private val server: TorvivoServer) {
    private class State {
        var enabled = false
        var timezone = "Asia/Shanghai"
        var homeHiddenDate = ""
        val muted = linkedSetOf<String>()
        val pausedUntil = mutableMapOf<String, LocalDate>()
        val reviews = mutableListOf<JSONObject>()
        val suggestions = mutableListOf<JSONObject>()
        val plans = mutableListOf<JSONObject>()
        fun today(): LocalDate = LocalDate.now(ZoneId.of(timezone))
    }

    /** The synced records, read the way the app writes them (AppStore.profileJson). */
    private class Records(profile: JSONObject) {
        val habits = rows(profile.optJSONArray("habits"))
        val planRevision = profile.optInt("planRevision")
        private val counts = profile.optJSONObject("dailyCounts") ?: JSONObject()
        private val days = profile.optJSONObject("days") ?: JSONObject()
        val first: LocalDate? = days.keys().asSequence().minOrNull()?.let(LocalDate::parse)
        fun rules(date: LocalDate): JSONObject? = days.optJSONObject(date.toString())
        fun count(date: LocalDate, id: String) = counts.optJSONObject(date.toString())?.optInt(id) ?: 0
        fun weekCount(date: LocalDate, id: String) = (0L..6L).map { weekStart(date).plusDays(it) }
            .filter { it <= date && rules(it)?.optJSONObject(id)?.optString("cycle") == "weekly" }.sumOf { count(it, id) }
        /** The count that settles a rule on a day; null when the day does not settle it (mid-week). */
        fun settled(date: LocalDate, id: String, rule: JSONObject): Int? = when {
            rule.optString("cycle") != "weekly" -> count(date, id)
            date.toString() == rule.optString("cycleEnd").ifBlank { weekStart(date).plusDays(6).toString() } -> weekCount(date, id)
            else -> null
        }
    }

    private class Stat(val title: String, val unit: String, val cycle: String) {
        var planned = 0; var completed = 0; var progress = 0.0; var streak = 0; var limited = false
    }

    private val states = mutableMapOf<String, State>()
    private fun state(call: Call) = states.getOrPut(call.user.id) { State() }
    private fun records(call: Call) = server.profiles[call.user.id]?.second?.let(::Records)

    init {
        server.route("GET", "/ai/settings") { settings(state(it)) }
        server.route("PUT", "/ai/settings") { call ->
            val s = state(call)
            val body = call.body
            if (body.has("enabled")) s.enabled = body.getBoolean("enabled")
            if (body.has("timezone")) s.timezone = runCatching { ZoneId.of(body.getString("timezone")).id }.getOrNull() ?: throw Fail(400, "时区不正确")
            if (body.has("homeHiddenDate")) s.homeHiddenDate = body.getString("homeHiddenDate")
            if (body.optBoolean("clearPreferences")) { s.muted.clear(); s.pausedUntil.clear() }
            settings(s)
        }
        server.route("GET", "/ai/insights/{kind}") { review(it) }
        server.route("GET", "/ai/history") { call ->
            val s = state(call)
            JSONObject().put("reviews", JSONArray(s.reviews.sortedByDescending { it.getJSONObject("range").getString("end") }.map {
                JSONObject().put("id", it.getString("id")).put("kind", it.getString("kind"))
                    .put("headline", it.getJSONObject("narrative").getString("headline")).put("end", it.getJSONObject("range").getString("end"))
            })).put("suggestions", JSONArray(s.suggestions.reversed().map { shown(s, records(call), it) }))
        }
        server.route("POST", "/ai/suggestions/{id}/decision") { call ->
            val s = state(call)
            val item = s.suggestions.find { it.getString("id") == call.param("id") } ?: throw Fail(404, "这条建议不存在")
            if (item.getString("status") != "proposed") throw Fail(409, "这条建议已经处理过了")
            val habitId = item.getString("habitId")
            when {
                call.body.optBoolean("accept") -> {
                    val effective = s.today().plusDays(1).toString()
                    val revision = maxOf(records(call)?.planRevision ?: 0, s.plans.maxOfOrNull { it.getInt("revision") } ?: 0) + 1
                    val to = item.getJSONObject("to")
                    s.plans += JSONObject().put("id", UUID.randomUUID().toString()).put("suggestionId", item.getString("id"))
                        .put("habitId", habitId).put("revision", revision).put("target", to.getInt("target")).put("days", to.getJSONArray("days"))
                        .put("effectiveDate", effective).put("timezone", s.timezone).put("confirmedAt", Instant.now().toString()).put("cancelled", false)
                    item.put("status", "scheduled").put("effectiveDate", effective)
                }
                // Later: no new suggestion for this habit for a week; never: none until the preferences are cleared.
                call.body.optBoolean("later") -> { item.put("status", "declined"); s.pausedUntil[habitId] = s.today().plusDays(7) }
                else -> { item.put("status", "muted"); s.muted += habitId }
            }
            JSONObject().put("plans", JSONArray(s.plans))
        }
        server.route("POST", "/ai/suggestions/{id}/cancel") { call ->
            val s = state(call)
            val item = s.suggestions.find { it.getString("id") == call.param("id") } ?: throw Fail(404, "这条建议不存在")
            val plan = s.plans.find { it.getString("suggestionId") == item.getString("id") }
            if (plan == null || item.getString("status") != "scheduled" || LocalDate.parse(plan.getString("effectiveDate")) <= s.today()) {
                throw Fail(409, "这项调整已经生效或已取消")
            }
            item.put("status", "cancelled")
            plan.put("cancelled", true)
            JSONObject().put("plans", JSONArray(s.plans))
        }
        server.route("GET", "/motivation") { call ->
            val r = records(call)
            val week = (0L..6L).map { state(call).today().minusDays(it) }
            val totals = r?.habits.orEmpty().associateWith { habit -> week.sumOf { r!!.count(it, habit.getString("id")) } }
            val active = week.count { date -> r != null && r.habits.any { r.count(date, it.getString("id")) > 0 } }
            val best = totals.maxByOrNull { it.value }?.takeIf { it.value > 0 }
            JSONObject().put("text", if (best == null) "这 7 天还没有留下打卡，从今天的一小步开始就好。"
                else "这 7 天有 $active 天留下了进步，「${best.key.getString("title")}」最用心，一共 ${best.value} ${best.key.optString("unit", "次")}。")
        }
    }

    private fun settings(s: State) = JSONObject()
        .put("settings", JSONObject().put("enabled", s.enabled).put("timezone", s.timezone)
            .put("homeHiddenDate", s.homeHiddenDate).put("mutedHabits", JSONArray(s.muted)))
        .put("providerAvailable", true)
        .put("serverDate", s.today().toString())

    /** The stored review by id, the latest one, or a new one when the date or force asks for it. */
    private fun review(call: Call): JSONObject {
        val s = state(call)
        val kind = call.param("kind")
        if (kind != "daily" && kind != "weekly") throw Fail(404, "没有这种回顾")
        val stored = call.query["id"]?.let { id -> s.reviews.find { it.getString("id") == id } ?: throw Fail(404, "这份回顾不存在") }
        val date = call.query["date"]?.let { runCatching { LocalDate.parse(it) }.getOrNull() ?: throw Fail(400, "日期不正确") }
        val today = s.today()
        val end = stored?.getJSONObject("range")?.getString("end")?.let(LocalDate::parse) ?: date
            ?: if (kind == "daily") today.minusDays(1) else weekStart(today).minusDays(1)
        val start = if (kind == "daily") end else weekStart(end)
        val last = if (kind == "daily") end else start.plusDays(6)
        val records = records(call)
        val facts = facts(records, start, last)
        val basis = JSONObject(facts.toString()).apply { remove("asOf") }.toString()
        val existing = stored ?: s.reviews.find { it.getString("kind") == kind && it.getJSONObject("range").getString("end") == last.toString() }
        val review = if (existing != null && (stored != null || (date == null && call.query["force"] != "true"))) existing else {
            val made = make(s, records, kind, existing?.getString("id") ?: UUID.randomUUID().toString(), start, last, facts, basis)
            existing?.let(s.reviews::remove)
            s.reviews += made
            made
        }
        val shown = JSONObject(review.toString()).put("dataChanged", review.getString("basis") != basis)
            .put("suggestions", JSONArray(s.suggestions.filter { it.getString("reviewId") == review.getString("id") }.map { shown(s, records, it) }))
        shown.remove("basis")
        return settings(s).put("review", shown)
    }

    private fun facts(r: Records?, start: LocalDate, end: LocalDate): JSONObject {
        val stats = linkedMapOf<String, Stat>()
        val daily = JSONArray()
        var observed = 0
        var unknown = 0
        generateSequence(start) { it.plusDays(1) }.takeWhile { it <= end }.forEach { date ->
            if (r?.first == null || date < r.first) return@forEach
            val rules = r.rules(date) ?: run { unknown++; daily.put(JSONObject().put("date", date.toString()).put("known", false)); return@forEach }
            observed++
            var planned = 0; var completed = 0; var progress = 0.0
            rules.keys().forEach { id ->
                val rule = rules.getJSONObject(id)
                if (!rule.optBoolean("scheduled")) return@forEach
                val stat = stats.getOrPut(id) { Stat(rule.optString("title"), rule.optString("unit", "次"), rule.optString("cycle", "daily")) }
                val count = r.settled(date, id, rule) ?: return@forEach
                val target = rule.optInt("target", 1).coerceAtLeast(1)
                planned++; stat.planned++
                if (count >= target) { completed++; stat.completed++ }
                (count.toDouble() / target).coerceAtMost(1.0).let { progress += it; stat.progress += it }
            }
            daily.put(JSONObject().put("date", date.toString()).put("known", true).put("planned", planned).put("completed", completed)
                .put("progressRate", rate(progress, planned)))
        }
        val totalPlanned = stats.values.sumOf { it.planned }
        val totalCompleted = stats.values.sumOf { it.completed }
        val weekly = JSONArray()
        r?.rules(end)?.let { rules ->
            rules.keys().asSequence().filter { rules.getJSONObject(it).optString("cycle") == "weekly" }.forEach { id ->
                val rule = rules.getJSONObject(id)
                val from = weekStart(end)
                weekly.put(JSONObject().put("id", id).put("title", rule.optString("title")).put("count", r.weekCount(end, id))
                    .put("target", rule.optInt("target", 1)).put("unit", rule.optString("unit", "次")).put("start", from.toString())
                    .put("end", rule.optString("cycleEnd").ifBlank { from.plusDays(6).toString() }).put("asOf", end.toString())
                    .put("coverageComplete", (0L..6L).map { from.plusDays(it) }.filter { it <= end }.all { r.rules(it) != null }))
            }
        }
        stats.forEach { (id, stat) -> streak(r!!, id, end, stat) }
        return JSONObject()
            .put("completed", totalCompleted).put("planned", totalPlanned)
            .put("completionRate", rate(totalCompleted.toDouble(), totalPlanned))
            .put("progressRate", rate(stats.values.sumOf { it.progress }, totalPlanned))
            .put("observedDays", observed).put("unknownDays", unknown).put("asOf", Instant.now().toString())
            .put("habits", JSONArray(stats.map { (id, stat) ->
                JSONObject().put("id", id).put("title", stat.title).put("completed", stat.completed).put("planned", stat.planned)
                    .put("progressRate", rate(stat.progress, stat.planned)).put("cycle", stat.cycle)
                    .put("streak", stat.streak).put("streakLimited", stat.limited)
            }))
            .put("weeklyProgress", weekly)
            .put("evidence", JSONArray(stats.filter { it.value.planned > 0 }.map { (id, stat) ->
                JSONObject().put("id", "habit:$id").put("title", stat.title)
                    .put("text", "${stat.planned} ${unitOf(stat)}完成 ${stat.completed} 个，平均进度 ${pct(rate(stat.progress, stat.planned)!!)}%，连续 ${stat.streak} ${unitOf(stat)}")
            }))
            .put("daily", daily)
    }

    /** Completed plan days (or settled weeks) in a row up to the end; a gap in the records makes it a lower bound. */
    private fun streak(r: Records, id: String, end: LocalDate, stat: Stat) {
        var date = end
        while (r.first != null && date >= r.first) {
            val rules = r.rules(date) ?: run { stat.limited = true; return }
            val rule = rules.optJSONObject(id)
            val count = if (rule != null && rule.optBoolean("scheduled")) r.settled(date, id, rule) else null
            if (count != null && count < rule!!.optInt("target", 1)) return
            if (count != null) stat.streak++
            date = date.minusDays(1)
        }
    }

    private fun make(s: State, r: Records?, kind: String, id: String, start: LocalDate, end: LocalDate, facts: JSONObject, basis: String): JSONObject {
        val habits = rows(facts.getJSONArray("habits")).filter { it.getInt("planned") > 0 }
        val planned = facts.getInt("planned")
        val completed = facts.getInt("completed")
        val headline = when {
            planned == 0 -> "${if (kind == "daily") end else "$start 至 $end"} 没有要结算的计划"
            completed == planned -> "$planned 个计划全部完成"
            else -> "完成 $completed / $planned 个计划，阶段进度 ${pct(facts.optDouble("progressRate"))}%"
        }
        val observations = habits.take(5).map {
            val unit = if (it.getString("cycle") == "weekly") "周" else "个计划日"
            val text = when (it.getInt("completed")) {
                it.getInt("planned") -> "「${it.getString("title")}」${it.getInt("planned")} ${unit}全部完成，已连续 ${it.getInt("streak")} $unit。"
                0 -> "「${it.getString("title")}」这段时间还没有完成，平均进度 ${pct(it.optDouble("progressRate"))}%。"
                else -> "「${it.getString("title")}」完成 ${it.getInt("completed")} / ${it.getInt("planned")}，平均进度 ${pct(it.optDouble("progressRate"))}%。"
            }
            JSONObject().put("text", text).put("evidenceIds", JSONArray().put("habit:${it.getString("id")}"))
        }
        if (s.enabled && r != null) propose(s, r, id, kind, end)
        return JSONObject().put("id", id).put("kind", kind).put("basis", basis)
            .put("range", JSONObject().put("start", start.toString()).put("end", end.toString()))
            .put("status", if (planned == 0 && facts.getJSONArray("weeklyProgress").length() == 0) "empty" else "ready")
            .put("source", if (s.enabled) "deepseek" else "records")
            .put("facts", facts)
            .put("narrative", JSONObject().put("headline", headline).put("observations", JSONArray(observations)))
    }

    /**
     * A daily habit completed on under half of its last 14 plan days (at least 7 of them known) gets
     * a smaller target, or, at a target of 1, only the weekdays it was done on.
     */
    private fun propose(s: State, r: Records, reviewId: String, kind: String, end: LocalDate) {
        val today = s.today()
        r.habits.filter { !it.optBoolean("archived") && !it.optBoolean("paused") && it.optString("deletedOn").isBlank() && it.optString("cycle") != "weekly" }
            .forEach { habit ->
                val id = habit.getString("id")
                // An open suggestion, a mute, a pause, or one made within the week keeps a habit from another.
                if (id in s.muted || (s.pausedUntil[id]?.let { it > today } == true) ||
                    s.suggestions.any { it.getString("habitId") == id && (it.getString("status") in setOf("proposed", "scheduled") ||
                        LocalDate.parse(it.getString("createdDate")) > today.minusDays(7)) }) return@forEach
                val plan = s.plans.filter { it.getString("habitId") == id && !it.getBoolean("cancelled") && it.getInt("revision") > habit.optInt("planBaseRevision") }
                    .maxByOrNull { it.getInt("revision") }
                val target = plan?.getInt("target") ?: habit.optInt("target", 1)
                val days = jsonDays(plan?.getJSONArray("days") ?: habit.optJSONArray("days") ?: JSONArray((1..7).toList()))
                val known = (0L..13L).map { end.minusDays(it) }.filter { r.rules(it)?.optJSONObject(id)?.optBoolean("scheduled") == true }
                if (known.size < 7) return@forEach
                val done = known.filter { r.count(it, id) >= r.rules(it)!!.getJSONObject(id).optInt("target", 1) }
                if (done.size * 2 >= known.size) return@forEach
                val average = known.sumOf { r.count(it, id) }.toDouble() / known.size
                val doneDays = done.map { it.dayOfWeek.value }.toSortedSet()
                val unit = habit.optString("unit", "次")
                val basis = "最近 ${known.size} 个计划日完成 ${done.size} 个，平均每天 ${pct((average * 10).roundToInt() / 10.0)} $unit。"
                val (type, to, rationale) = when {
                    target > 1 && ceil(average).toInt().coerceAtLeast(1) < target -> ceil(average).toInt().coerceAtLeast(1).let {
                        Triple("target", JSONObject().put("target", it).put("days", JSONArray(days.sorted())), "${basis}先把每天的目标定在 $it $unit，接上节奏再慢慢加。")
                    }
                    target == 1 && doneDays.isNotEmpty() && doneDays != days -> Triple(
                        "days", JSONObject().put("target", target).put("days", JSONArray(doneDays.toList())),
                        "${basis}完成的日子都在周${doneDays.joinToString("、") { "一二三四五六日"[it - 1].toString() }}，先只安排这几天。"
                    )
                    else -> return@forEach
                }
                s.suggestions += JSONObject().put("id", UUID.randomUUID().toString()).put("habitId", id).put("habitTitle", habit.optString("title"))
                    .put("type", type).put("rationale", rationale).put("status", "proposed")
                    .put("from", JSONObject().put("target", target).put("unit", unit).put("days", JSONArray(days.sorted()))
                        .put("reward", habit.optInt("reward")).put("penalty", habit.optInt("penalty")).put("reminderTime", habit.optString("reminderTime")))
                    .put("to", to).put("effectiveDate", today.plusDays(1).toString()).put("createdDate", today.toString())
                    .put("reviewId", reviewId).put("reviewKind", kind)
            }
    }

    /** A suggestion as it stands today: a scheduled plan is active from its date, superseded by a later manual edit. */
    private fun shown(s: State, r: Records?, item: JSONObject): JSONObject {
        val copy = JSONObject(item.toString())
        val plan = s.plans.find { it.getString("suggestionId") == item.getString("id") }
        if (plan != null && item.getString("status") == "scheduled") {
            val habit = r?.habits?.find { it.getString("id") == plan.getString("habitId") }
            if (habit != null && habit.optInt("planBaseRevision") >= plan.getInt("revision")) copy.put("status", "superseded")
            else if (LocalDate.parse(plan.getString("effectiveDate")) <= s.today()) copy.put("status", "active")
        }
        return copy
    }

    private companion object {
        fun weekStart(date: LocalDate): LocalDate = date.minusDays(date.dayOfWeek.value - 1L)
        fun rows(array: JSONArray?) = if (array == null) emptyList() else (0 until array.length()).mapNotNull { array.optJSONObject(it) }
        fun jsonDays(array: JSONArray) = (0 until array.length()).map(array::optInt).filter { it in 1..7 }.toSet()
        fun rate(value: Double, count: Int): Double? = if (count == 0) null else (value * 1000 / count).roundToInt() / 10.0
        fun pct(value: Double) = if (value % 1.0 == 0.0) value.toInt().toString() else value.toString()
        fun unitOf(stat: Stat) = if (stat.cycle == "weekly") "周" else "个计划日"
    }
}
