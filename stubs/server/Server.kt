/*
 * A small working replacement for the app's backend (https://checkin.example), which can't be had
 * here. It serves exactly the requests the app makes, on this machine only (127.0.0.1), keeping
 * everything in memory: accounts with hashed passwords and tokens (a plain sign-in stand-in),
 * each user's records with a revision, today's progress, journal entries, images and the app's
 * version. Teams, gardens, insights and weather live in the files beside this one.
 *
 *     mvn -q test-compile exec:java -Dexec.mainClass=com.torvivo.server.ServerKt -Dexec.classpathScope=test -Dserver.port=8787
 */
package com.torvivo.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.util.Base64
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject

/** A refusal, sent as {"error": message} with its HTTP status. */
class Fail(val status: Int, message: String) : Exception(message)

class Account(val id: String, val username: String, var nickname: String, val salt: ByteArray, val hash: ByteArray) {
    var avatar = "preset:leaf"
    var shareProgress = true
    fun json(): JSONObject = JSONObject().put("id", id).put("username", username).put("nickname", nickname)
        .put("avatar", avatar).put("shareProgress", shareProgress)
}

/** One request: its path parameters, query, JSON body and the signed-in account. */
class Call(val params: Map<String, String>, val query: Map<String, String>, val body: JSONObject, private val account: Account?, val host: String) {
    val user: Account get() = account ?: throw Fail(401, "请先登录")
    fun param(name: String) = params.getValue(name)
}

class TorvivoServer(port: Int = 0, val version: JSONObject = defaultVersion()) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private class Route(val method: String, val pattern: Regex, val names: List<String>, val handler: (Call) -> Any)
    private val routes = mutableListOf<Route>()
    private val random = SecureRandom()

    val accounts = linkedMapOf<String, Account>()
    private val tokens = mutableMapOf<String, String>()
    /** Each user's records and their revision; 0 means none yet. */
    val profiles = mutableMapOf<String, Pair<Int, JSONObject>>()
    /** Each user's progress today as the app last shared it. */
    val progress = mutableMapOf<String, JSONObject>()
    private val journals = mutableMapOf<String, LinkedHashMap<String, JSONObject>>()
    private class Image(val owner: String, val purpose: String, val mime: String, val bytes: ByteArray)
    private val images = mutableMapOf<String, Image>()
    /** Whether two users share a team; Teams.kt answers it. */
    var teammates: (String, String) -> Boolean = { _, _ -> false }

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        route("POST", "/auth/register", auth = false) { register(it.body) }
        route("POST", "/auth/login", auth = false) { login(it.body) }
        route("GET", "/me") { JSONObject().put("user", it.user.json()) }
        route("GET", "/profile") { call ->
            val (revision, profile) = profiles[call.user.id] ?: (0 to null)
            JSONObject().put("revision", revision).put("profile", profile ?: JSONObject.NULL)
        }
        route("PUT", "/profile") { call ->
            val current = profiles[call.user.id]?.first ?: 0
            if (call.body.optInt("baseRevision", -1) != current) throw Fail(409, "云端记录已经更新，请先同步")
            val profile = call.body.optJSONObject("profile") ?: throw Fail(400, "记录格式不正确")
            profiles[call.user.id] = current + 1 to profile
            JSONObject().put("revision", current + 1)
        }
        route("POST", "/progress/today") { call ->
            progress[call.user.id] = JSONObject(call.body.toString())
            JSONObject().put("ok", true)
        }
        route("GET", "/journals") { call ->
            JSONObject().put("entries", JSONArray(journals[call.user.id].orEmpty().values.sortedByDescending { it.getString("createdAt") }))
        }
        route("POST", "/journals") { appendJournal(it.user, it.body) }
        route("POST", "/images") { call ->
            val bytes = runCatching { Base64.getDecoder().decode(call.body.getString("data")) }.getOrNull() ?: throw Fail(400, "图片数据不完整")
            if (bytes.isEmpty() || bytes.size > 5_000_000) throw Fail(413, "图片太大了，请换一张")
            val id = UUID.randomUUID().toString()
            images[id] = Image(call.user.id, call.body.optString("purpose", "icon"), call.body.optString("mime", "image/jpeg"), bytes)
            JSONObject().put("ref", "cos:$id")
        }
        route("GET", "/images/{id}") { call ->
            val image = images[call.param("id")] ?: throw Fail(404, "图片不存在")
            // Journal photos are private; icons and covers are seen by teammates too.
            if (image.purpose == "note" && image.owner != call.user.id) throw Fail(403, "这张图片仅主人可见")
            JSONObject().put("mime", image.mime).put("data", Base64.getEncoder().encodeToString(image.bytes))
        }
        route("GET", "/app/version", auth = false) { call ->
            JSONObject(version.toString()).put("downloadUrl", "https://${call.host.substringBefore(':')}${version.optString("downloadPath", "/download/torvivo.apk")}")
        }
        Teams(this)
        Gardens(this)
        Insights(this)
        Weather(this)
        http.createContext("/") { exchange -> handle(exchange) }
    }

    /** Adds a request handler; "{name}" in the pattern matches one path segment. */
    fun route(method: String, pattern: String, auth: Boolean = true, handler: (Call) -> Any) {
        val names = Regex("\\{(\\w+)}").findAll(pattern).map { it.groupValues[1] }.toList()
        val regex = Regex("^" + pattern.replace(Regex("\\{\\w+}"), "([^/]+)") + "$")
        routes += Route(method, regex, names) { call -> if (auth) call.user; handler(call) }
    }

    fun start(): TorvivoServer = apply { http.start() }

    fun stop() = http.stop(0)

    private fun handle(exchange: HttpExchange) {
        val (status, answer) = try {
            val path = exchange.requestURI.rawPath
            val matches = routes.filter { it.pattern.matches(path) }
            val route = matches.firstOrNull { it.method == exchange.requestMethod } ?: throw Fail(if (matches.isEmpty()) 404 else 405, "没有这个服务")
            val values = route.pattern.find(path)!!.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val text = exchange.requestBody.bufferedReader().use { it.readText() }
            val body = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrNull() ?: throw Fail(400, "请求格式不正确")
            val account = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }?.let { accounts[it] }
            200 to route.handler(Call(route.names.zip(values).toMap(), query, body, account, exchange.requestHeaders.getFirst("Host").orEmpty()))
        } catch (fail: Fail) {
            fail.status to JSONObject().put("error", fail.message)
        } catch (error: Exception) {
            400 to JSONObject().put("error", "请求没有完成：${error.message}")
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun hash(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 20_000, 256)).encoded

    private fun session(account: Account): JSONObject {
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[token] = account.id
        return JSONObject().put("token", token).put("user", account.json())
    }

    private fun register(body: JSONObject): JSONObject {
        val username = body.optString("username").trim()
        val password = body.optString("password")
        if (username.isEmpty() || password.isEmpty()) throw Fail(400, "请填写用户名和密码")
        if (username.length > 32) throw Fail(400, "用户名最多 32 个字")
        if (password.length < 6) throw Fail(400, "密码至少需要 6 位")
        if (accounts.values.any { it.username.equals(username, ignoreCase = true) }) throw Fail(409, "这个用户名已经有人用了")
        val salt = ByteArray(16).also(random::nextBytes)
        val account = Account(UUID.randomUUID().toString(), username, body.optString("nickname").ifBlank { username }, salt, hash(password, salt))
        accounts[account.id] = account
        return session(account)
    }

    private fun login(body: JSONObject): JSONObject {
        val username = body.optString("username").trim()
        val password = body.optString("password")
        if (username.isEmpty() || password.isEmpty()) throw Fail(400, "请填写用户名和密码")
        val account = accounts.values.firstOrNull { it.username.equals(username, ignoreCase = true) }
        if (account == null || !MessageDigest.isEqual(account.hash, hash(password, account.salt))) throw Fail(401, "用户名或密码不正确")
        return session(account)
    }

    /** Stores an entry once per id: a repeat with the same content answers the stored entry. */
    private fun appendJournal(user: Account, body: JSONObject): JSONObject {
        val id = body.optString("id").trim()
        val text = body.optString("text")
        val images = body.optJSONArray("images") ?: JSONArray()
        if (id.isEmpty()) throw Fail(400, "随记缺少编号")
        if (text.isBlank() && images.length() == 0) throw Fail(400, "写一点文字或放一张照片吧")
        if (text.length > 5000) throw Fail(400, "随记最多 5000 字")
        if (images.length() > 9) throw Fail(400, "一条随记最多 9 张照片")
        val entries = journals.getOrPut(user.id) { LinkedHashMap() }
        entries[id]?.let { stored ->
            if (stored.optString("text") != text || stored.optJSONArray("images").toString() != images.toString()) throw Fail(409, "这条随记已经保存过不同的内容")
            return JSONObject().put("entry", stored)
        }
        val legacy = body.optBoolean("legacy")
        val entry = JSONObject().put("id", id).put("text", text).put("images", images)
            .put("date", if (legacy) body.optString("date") else body.optString("date").ifBlank { LocalDate.now().toString() })
            .put("createdAt", if (legacy) body.optString("createdAt") else Instant.now().toString())
            .put("legacy", legacy)
        entries[id] = entry
        return JSONObject().put("entry", entry)
    }

    companion object {
        /** The version this server offers, from version.json beside this file when it is there. */
        fun defaultVersion(): JSONObject = File("stubs/server/version.json").takeIf { it.isFile }
            ?.let { JSONObject(it.readText()) } ?: JSONObject().put("versionCode", 1).put("versionName", "1.0.0").put("minSupportedCode", 1)
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: System.getProperty("server.port")?.toIntOrNull() ?: 8787
    val server = TorvivoServer(port).start()
    println("Torvivo server replacement on ${server.url}")
}
