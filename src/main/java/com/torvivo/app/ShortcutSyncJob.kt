/*
 * Runs a background sync when the system starts the job: on the main thread it pushes cloud data
 * and today's progress for a signed-in, conflict-free store, then refreshes the widget. The active
 * field ties the coroutine to its own params, so after a stop or destroy clears it, the finally
 * block skips jobFinished.
 */
package com.torvivo.app

import android.app.job.JobParameters
import android.app.job.JobService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ShortcutSyncJob : JobService() {
    private var work: Job? = null
    private var active: JobParameters? = null

    override fun onStartJob(params: JobParameters): Boolean {
        active = params
        work = CoroutineScope(Dispatchers.Main.immediate).launch {
            var retry = false
            val store = PlatformStore.get(this@ShortcutSyncJob)
            try {
                if (store.onlineUserId != null && !store.syncConflict) {
                    store.syncCloud()
                    store.syncTodayProgress()
                }
                // Asks for a retry only while still signed in, unsynced and conflict-free.
                retry = store.onlineUserId != null && store.syncPending && !store.syncConflict
                HabitWidget.refresh(this@ShortcutSyncJob, store)
            } finally {
                val current = active
                if (current === params) {
                    active = null
                    work = null
                    jobFinished(current, retry)
                }
            }
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        active = null
        work?.cancel()
        work = null
        // Returning true asks the system to reschedule the stopped job.
        return true
    }

    override fun onDestroy() {
        active = null
        work?.cancel()
        super.onDestroy()
    }
}
