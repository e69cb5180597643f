/*
 * Teams, members, team goals and notifications, on the server replacement (see Server.kt): a team is
 * joined by its code; its members see each other's shared progress of today (server.progress, as
 * each app posts it, only for accounts that share it); the captain edits the team, reviews the goals
 * members propose, removes members, hands the captaincy on and archives goals; each member reports
 * their own progress on a goal. Notices come from what happens: a teammate's reminder, a goal the
 * whole team completed.
 */
package com.torvivo.server

import java.security.SecureRandom
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Teams(private val server: TorvivoServer) {
    private class Goal(val id: String, val createdBy: String, var fields: JSONObject, var status: String) {
        /** Each member's value and the period (day or week) it counts for. */
        val progress = mutableMapOf<String, Pair<String, Int>>()
        val completedPeriods = mutableSetOf<String>()
        fun period(): String = if (fields.optString("cycle") == "weekly") {
            LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString()
        } else LocalDate.now().toString()
        fun current(userId: String): Int? = progress[userId]?.takeIf { it.first == period() }?.second
    }
    private class Team(val id: String, val code: String, var name: String, var description: String, var cover: String, var ownerId: String) {
        val members = mutableListOf(ownerId)
        val goals = linkedMapOf<String, Goal>()
    }
    private val teams = linkedMapOf<String, Team>()
    private val notifications = mutableListOf<JSONObject>()
    private val reminded = mutableSetOf<String>()
    private val random = SecureRandom()

    init {
        server.teammates = { a, b -> teams.values.any { a in it.members && b in it.members } }
        server.route("GET", "/teams") { call ->
            JSONObject().put("teams", JSONArray(teams.values.filter { call.user.id in it.members }.map(::json)))
        }
        server.route("GET", "/teams/{id}") { call -> answer(member(call)) }
        server.route("POST", "/teams") { call ->
            val (name, description) = teamText(call.body)
            var code: String
            do code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("") while (teams.values.any { it.code == code })
            val team = Team(UUID.randomUUID().toString(), code, name, description, call.body.optString("cover"), call.user.id)
            teams[team.id] = team
            answer(team)
        }
        server.route("PUT", "/teams/{id}") { call ->
            val team = captain(call)
            val (name, description) = teamText(call.body)
            team.name = name
            team.description = description
            team.cover = call.body.optString("cover")
            answer(team)
        }
        server.route("POST", "/teams/join") { call ->
            val code = call.body.optString("code").trim().uppercase()
            val team = teams.values.firstOrNull { it.code == code } ?: throw Fail(404, "没有找到这个小队码，请核对后再试")
            if (call.user.id !in team.members) team.members += call.user.id
            answer(team)
        }
        server.route("POST", "/teams/{id}/leave") { call ->
            val team = member(call)
            if (team.ownerId == call.user.id && team.members.size > 1) throw Fail(409, "队长需要先移交队长，再离开小队")
            team.members -= call.user.id
            if (team.members.isEmpty()) teams -= team.id
            JSONObject().put("ok", true)
        }
        server.route("POST", "/teams/{id}/members/{member}/kick") { call ->
            val team = captain(call)
            val target = call.param("member")
            if (target == call.user.id) throw Fail(400, "队长不能请自己离开")
            if (!team.members.remove(target)) throw Fail(404, "这位伙伴已经不在小队里了")
            answer(team)
        }
        server.route("POST", "/teams/{id}/transfer") { call ->
            val team = captain(call)
            val target = call.body.optString("memberId")
            if (target == call.user.id || target !in team.members) throw Fail(400, "只能移交给小队里的其他伙伴")
            team.ownerId = target
            answer(team)
        }
        server.route("POST", "/teams/{id}/members/{member}/remind") { call ->
            val team = member(call)
            val target = call.param("member")
            if (target == call.user.id || target !in team.members) throw Fail(400, "只能提醒小队里的其他伙伴")
            if (!reminded.add("${LocalDate.now()}|${team.id}|${call.user.id}|$target")) throw Fail(409, "今天已经提醒过了，明天再来吧")
            notify(target, team, "reminder", "${call.user.nickname} 在「${team.name}」轻轻提醒你：今天也一起加油呀", "")
            JSONObject().put("ok", true)
        }
        server.route("POST", "/teams/{id}/goals") { call ->
            val team = member(call)
            val goal = Goal(UUID.randomUUID().toString(), call.user.id, goalFields(call.body), if (team.ownerId == call.user.id) "active" else "pending")
            team.goals[goal.id] = goal
            answer(team)
        }
        server.route("PUT", "/teams/{id}/goals/{goal}") { call ->
            val team = member(call)
            val goal = goal(team, call)
            if (team.ownerId != call.user.id && !(goal.createdBy == call.user.id && goal.status == "pending")) throw Fail(403, "只有队长可以修改这个目标")
            goal.fields = goalFields(call.body)
            answer(team)
        }
        server.route("POST", "/teams/{id}/goals/{goal}/review") { call ->
            val team = captain(call)
            val goal = goal(team, call)
            if (goal.status != "pending") throw Fail(409, "这个提议已经审核过了")
            goal.status = if (call.body.optBoolean("approve")) "active" else "rejected"
            answer(team)
        }
        server.route("POST", "/teams/{id}/goals/{goal}/archive") { call ->
            val team = captain(call)
            goal(team, call).status = "archived"
            answer(team)
        }
        server.route("PUT", "/teams/{id}/goals/{goal}/progress") { call ->
            val team = member(call)
            val goal = goal(team, call)
            if (goal.status != "active" || goal.fields.optBoolean("paused")) throw Fail(409, "这个目标现在没有开放打卡")
            val value = call.body.optInt("value", -1)
            if (value < 0) throw Fail(400, "进度不能小于 0")
            val period = goal.period()
            goal.progress[call.user.id] = period to value
            val target = goal.fields.getInt("target")
            if (team.members.all { (goal.current(it) ?: 0) >= target } && goal.completedPeriods.add(period)) {
                val title = goal.fields.getString("title")
                team.members.forEach { notify(it, team, "goal_completed", "「${team.name}」的目标「$title」全员完成啦", goal.id) }
            }
            answer(team)
        }
        server.route("GET", "/notifications") { call ->
            JSONObject().put("notifications", JSONArray(notifications.filter { it.getString("userId") == call.user.id }.reversed()))
        }
        server.route("POST", "/notifications/{id}/read") { call ->
            val item = notifications.firstOrNull { it.getString("id") == call.param("id") && it.getString("userId") == call.user.id }
                ?: throw Fail(404, "这条消息不存在")
            item.put("read", true)
            JSONObject().put("ok", true)
        }
    }

    private fun member(call: Call): Team {
        val team = teams[call.param("id")] ?: throw Fail(404, "小队不存在")
        if (call.user.id !in team.members) throw Fail(403, "你不在这个小队里")
        return team
    }

    private fun captain(call: Call): Team = member(call).also { if (it.ownerId != call.user.id) throw Fail(403, "只有队长可以这样做") }

    private fun goal(team: Team, call: Call): Goal = team.goals[call.param("goal")] ?: throw Fail(404, "目标不存在")

    private fun teamText(body: JSONObject): Pair<String, String> {
        val name = body.optString("name").trim()
        if (name.isEmpty() || name.length > 20) throw Fail(400, "小队名称需要 1 到 20 个字")
        return name to body.optString("description").trim()
    }

    private fun goalFields(body: JSONObject): JSONObject {
        if (body.optString("title").isBlank()) throw Fail(400, "请填写目标名称")
        if (body.optInt("target") < 1) throw Fail(400, "目标数量至少为 1")
        return JSONObject(body.toString())
    }

    private fun notify(userId: String, team: Team, type: String, text: String, goalId: String) {
        notifications += JSONObject().put("id", UUID.randomUUID().toString()).put("userId", userId).put("text", text)
            .put("createdAt", Instant.now().toString()).put("read", false).put("teamId", team.id).put("type", type).put("goalId", goalId)
    }

    private fun answer(team: Team) = JSONObject().put("team", json(team))

    private fun goalJson(team: Team, goal: Goal): JSONObject = JSONObject(goal.fields.toString())
        .put("id", goal.id).put("createdBy", goal.createdBy).put("status", goal.status)
        .put("progress", JSONArray(team.members.map {
            JSONObject().put("userId", it).put("current", goal.current(it) ?: JSONObject.NULL).put("target", goal.fields.getInt("target"))
        }))

    private fun json(team: Team): JSONObject {
        val members = team.members.mapNotNull { server.accounts[it] }.map { account ->
            // Today's progress is shown only for accounts that share it.
            val today = server.progress[account.id]?.takeIf { account.shareProgress }
            val checkedIn = today != null && today.optString("date") == LocalDate.now().toString() &&
                today.optInt("total") > 0 && today.optInt("completed") >= today.optInt("total")
            JSONObject().put("id", account.id).put("nickname", account.nickname).put("avatar", account.avatar)
                .put("shareProgress", account.shareProgress).put("checkedIn", checkedIn).put("progress", today ?: JSONObject.NULL)
        }
        return JSONObject().put("id", team.id).put("name", team.name).put("goal", team.description).put("description", team.description)
            .put("code", team.code).put("ownerId", team.ownerId).put("cover", team.cover)
            .put("checkedCount", members.count { it.getBoolean("checkedIn") }).put("members", JSONArray(members))
            .put("goals", JSONArray(team.goals.values.map { goalJson(team, it) }))
    }
}
