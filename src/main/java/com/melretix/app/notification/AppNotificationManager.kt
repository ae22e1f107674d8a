/*
 * Posts the download notifications on one channel, which is created in init so it exists before
 * any post. The id the caller passes is used as both the notification id and the PendingIntent
 * request code. A started, completed or failed call for the same download therefore replaces the
 * previous one. Completed and failed notifications cancel themselves when tapped. Only the
 * completed one carries an intent to open the file.
 */
package com.melretix.app.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat

/**
 * Posts the download notifications. Each uses the download id, so the completed or failed
 * notification takes the place of the started one.
 */
class AppNotificationManager(private val context: Context) {
    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * On O and later, a notification posted to a missing channel is not shown. Creating a channel
     * whose id already exists keeps the existing channel.
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
    }

    fun showDownloadStartedNotification(id: Int, fileName: String) {
        // Indeterminate and ongoing, so the user cannot swipe it away until a completed or failed
        // post with the same id replaces it.
        val builder = baseBuilder(android.R.drawable.stat_sys_download, "Downloading", fileName)
            .setOngoing(true)
            .setProgress(0, 0, true)
        notificationManager.notify(id, builder.build())
    }

    fun showDownloadCompletedNotification(id: Int, fileName: String, fileUri: Uri, mimeType: String) {
        val openIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(fileUri, mimeType)
            // The read grant lets the chosen viewer open a content uri it has no access to of its
            // own. NEW_TASK is needed because the start does not come from an activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // The download id as request code gives each download its own PendingIntent. With one
        // shared code, FLAG_UPDATE_CURRENT would point every earlier notification at the newest
        // file. FLAG_IMMUTABLE is required on Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            context, id, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = baseBuilder(android.R.drawable.stat_sys_download_done, "Download complete", fileName)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
        notificationManager.notify(id, builder.build())
    }

    fun showDownloadFailedNotification(id: Int, fileName: String, message: String?) {
        // A null or blank message leaves only the file name. Otherwise the two are joined, for
        // example "report.pdf: Timeout".
        val text = if (message.isNullOrBlank()) fileName else "$fileName: $message"
        val builder = baseBuilder(android.R.drawable.stat_notify_error, "Download failed", text)
            .setAutoCancel(true)
        notificationManager.notify(id, builder.build())
    }

    private fun baseBuilder(icon: Int, title: String, text: String): NotificationCompat.Builder =
        NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(icon)
            .setContentTitle(title)
            .setContentText(text)

    companion object {
        private const val CHANNEL_ID = "downloads"
    }
}
