/*
 * Polls the team notifications endpoint as a scheduled job and posts a system notification for
 * each unread entry. onStartJob checks the signed-in session and its cached credentials in private
 * preferences, returns false if any are missing or stale, and otherwise starts a main-thread
 * coroutine for the request. onStartJob, onStopJob and onDestroy share the work Job and
 * activeParameters, and only a run whose params are still active calls jobFinished.
 */
package com.torvivo.app

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class TeamReminderJob : JobService() {
    /**
     * Cleared together with activeParameters, which records the params of the run that still owns
     * the job.
     */
    private var work: Job? = null
    private var activeParameters: JobParameters? = null

    override fun onStartJob(params: JobParameters): Boolean {
        val prefs = getSharedPreferences("torvivo_private_v1", Context.MODE_PRIVATE)
        // Returning false tells the system no work is running, so jobFinished is not needed.
        val session = prefs.getString("session", null) ?: return false
        val cachedText = prefs.getString("online_$session", null) ?: return false
        val cached = runCatching { JSONObject(cachedText) }.getOrNull() ?: return false
        val serverUrl = cached.optString("serverUrl")
        val token = cached.optString("token")
        val userId = cached.optString("id")
        // The cached account must name the same server as the saved server_url; otherwise the
        // cache belongs to a different server.
        if (serverUrl.isBlank() || token.isBlank() || userId.isBlank() ||
            prefs.getString("server_url", "https://checkin.example") != serverUrl
        ) {
            return false
        }
        ReminderScheduler.createTeamChannel(this)
        if (!ReminderScheduler.teamNotificationsAllowed(this)) return false

        // An earlier run's finally block later finds activeParameters replaced by these params and
        // skips jobFinished.
        work?.cancel()
        activeParameters = params
        work = CoroutineScope(Dispatchers.Main).launch {
            try {
                val api = ApiClient(serverUrl, token)
                val payload = api.request("GET", "/notifications") as JSONObject
                // Drop the result if the account or server changed while the request was running.
                if (prefs.getString("session", null) != session ||
                    prefs.getString("online_$session", null) != cachedText ||
                    prefs.getString("server_url", "https://checkin.example") != serverUrl
                ) return@launch
                val notifications = payload.optJSONArray("notifications") ?: return@launch
                for (index in 0 until notifications.length()) {
                    val notification = notifications.optJSONObject(index) ?: continue
                    val id = notification.optString("id")
                    // The marker depends on the server, the user and the notification id.
                    val marker = ReminderScheduler.teamNotificationMarker(serverUrl, userId, id)
                    // Entries with a blank id or marked read are skipped.
                    if (!id.isBlank() && !notification.optBoolean("read")) {
                        ReminderScheduler.notifyTeamOnce(
                            this@TeamReminderJob,
                            marker,
                            if (notification.optString("type") == "goal_completed") "小队又前进了一步" else "小队提醒",
                            notification.optString("text")
                        )
                    }
                }
            } catch (error: Exception) {
                // Cancellation is rethrown so the coroutine ends as cancelled; other failures,
                // such as a network error or a failed cast, end the run quietly.
                if (error is CancellationException) throw error
            } finally {
                // With false, the system does not retry this run.
                if (activeParameters == params) {
                    activeParameters = null
                    work = null
                    jobFinished(params, false)
                }
            }
        }
        // True means the work continues in the coroutine until jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        if (activeParameters == params) {
            activeParameters = null
            work?.cancel()
            work = null
        }
        // True asks the system to reschedule the stopped run; its finally block then finds
        // activeParameters null and skips jobFinished.
        return true
    }

    /**
     * Outstanding work is cancelled when the service is destroyed.
     */
    override fun onDestroy() {
        activeParameters = null
        work?.cancel()
        work = null
        super.onDestroy()
    }
}
