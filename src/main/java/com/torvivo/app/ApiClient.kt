/*
 * Sends one JSON request per call on the IO dispatcher and returns the parsed reply, or throws
 * ApiException with the server's "error" text and the HTTP status. The URL is the server address,
 * with trailing slashes removed, plus the path. A body switches the connection to output. Replies
 * with status 400 or more are read from the error stream, and the connection is disconnected in
 * finally on every path.
 */
package com.torvivo.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.json.JSONTokener

/** JSON over HTTP to the app's server; the token, when given, is sent as a bearer token. */
class ApiClient(private val serverUrl: String, private val token: String? = null) {
    /** The answer parsed as JSON (an object, an array, or a plain value); a failure throws ApiException. */
    suspend fun request(method: String, path: String, body: JSONObject? = null): Any = withContext(Dispatchers.IO) {
        val connection = try {
            URL(serverUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        } catch (error: Exception) {
            throw ApiException("服务器地址不正确")
        }
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Accept", "application/json")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Reading the status sends the request, so network failures surface here as
            // IOException and end as status 0.
            val status = connection.responseCode
            val text = (if (status >= 400) connection.errorStream else connection.inputStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            // Empty or non-JSON text parses to null instead of throwing.
            val parsed = runCatching { JSONTokener(text).nextValue() }.getOrNull()
            if (status >= 400) {
                // The server's "error" field wins; otherwise the generic text carries the status,
                // e.g. 503.
                val message = (parsed as? JSONObject)?.optString("error").orEmpty()
                throw ApiException(message.ifBlank { "服务暂时不可用（$status），请稍后重试" }, status)
            }
            // An empty successful reply becomes an empty JSONObject, so callers' casts to
            // JSONObject still succeed.
            parsed ?: JSONObject()
        } catch (error: IOException) {
            throw ApiException("暂时连不上服务器，请检查网络后重试")
        } finally {
            connection.disconnect()
        }
    }
}
