/*
 * Keeps a single persisted periodic reminder job that needs network, scheduling it while signed in
 * and cancelling it on sign-out.
 */
package com.torvivo.app

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

object TeamReminderJobs {
    private const val ID = 4001

    fun sync(context: Context, signedIn: Boolean) {
        val scheduler = context.getSystemService(JobScheduler::class.java)
        if (!signedIn) {
            scheduler.cancel(ID)
            return
        }
        // A pending job is kept as it is, so repeated calls do not replace it and restart its
        // period.
        if (scheduler.getPendingJob(ID) != null) return
        scheduler.schedule(
            JobInfo.Builder(ID, ComponentName(context, TeamReminderJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(15L * 60L * 1000L)
                .build()
        )
    }
}
