package com.belsanix.fieldops

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/** Checks for updates in the background and tells the user, with a notification, of a new one. */
class UpdateWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val context = applicationContext
        val found = Updates.check(context) ?: return Result.success()
        if (Updates.isSkipped(context, found.versionCode)) return Result.success()
        // Due again, so that MainActivity offers it when the notification opens it.
        Updates.markChecked(context, 0)
        val open = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        val notification = context.notification(
            CHANNEL, R.string.update_channel, NotificationManager.IMPORTANCE_DEFAULT, R.string.update_title, R.string.update_body
        )
        context.getSystemService(NotificationManager::class.java).notify(
            NOTIFICATION_ID, notification.setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentIntent(open).setAutoCancel(true).build()
        )
        return Result.success()
    }

    companion object {
        private const val CHANNEL = "updates"
        private const val NOTIFICATION_ID = 1

        /** Queues the periodic check; one already queued is kept. */
        fun schedule(context: Context) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "update-check", ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(UpdateWorker::class.java, 12, TimeUnit.HOURS).build()
            )
        }
    }
}
