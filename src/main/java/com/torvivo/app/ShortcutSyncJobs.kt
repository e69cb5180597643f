/*
 * Schedules ShortcutSyncJob under one fixed job ID, so the scheduler holds at most one pending
 * sync.
 */
package com.torvivo.app

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

object ShortcutSyncJobs {
    private const val ID = 4002

    /** 已登录、有待同步且无冲突时，安排一次联网后的后台同步；已有待执行任务时不重复安排。 */
    fun schedule(context: Context, store: AppStore) {
        if (store.onlineUserId == null || !store.syncPending || store.syncConflict) return
        val scheduler = context.getSystemService(JobScheduler::class.java)
        if (scheduler.getPendingJob(ID) != null) return
        // The job waits for any network, is kept across reboots, and, when it reports a retry,
        // runs again after 30 seconds with exponential backoff.
        val job = JobInfo.Builder(
            ID,
            ComponentName(context, ShortcutSyncJob::class.java)
        )
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            .build()
        scheduler.schedule(job)
    }
}
