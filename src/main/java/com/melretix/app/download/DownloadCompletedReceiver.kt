/*
 * Handles the system's download-complete broadcast by looking up the finished download by id in
 * DownloadManager, reading title, local URI, size and media type from its cursor, then branching
 * on status. A successful download gets a URI other apps can open, a history record marked
 * successful and a completion notification. A failed one gets a record with "Failed" as size, an
 * empty URI and a notification carrying the reason code. Once the query returns a cursor, it is
 * closed in every path.
 */
package com.melretix.app.download

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.melretix.app.data.DownloadHistoryStorage
import com.melretix.app.data.DownloadRecord
import com.melretix.app.notification.AppNotificationManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DownloadCompletedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Other broadcast actions are ignored.
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE != intent.action) return

        val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        // -1 is the default given to getLongExtra, so it marks an intent that carries no id.
        if (downloadId == -1L) return

        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(downloadId)
        // A null cursor ends handling with no record and no notification.
        val cursor = downloadManager.query(query) ?: return

        val historyStorage = DownloadHistoryStorage(context)
        val notificationManager = AppNotificationManager(context)

        try {
            // An empty cursor skips all work except the close in finally.
            if (cursor.moveToFirst()) {
                val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                val status = cursor.getInt(statusIndex)
                val titleIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)
                val fileName = if (titleIndex != -1) cursor.getString(titleIndex) else "Downloaded File"
                
                val uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                val localUriStr = if (uriIndex != -1) cursor.getString(uriIndex) else null
                
                val totalSizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                val totalSize = if (totalSizeIndex != -1) cursor.getLong(totalSizeIndex) else 0L

                val mimeTypeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE)
                // A null or blank media type falls back to the generic binary type.
                val mimeType = if (mimeTypeIndex != -1 && !cursor.getString(mimeTypeIndex).isNullOrBlank()) {
                    cursor.getString(mimeTypeIndex)
                } else {
                    "application/octet-stream"
                }

                // For example, "report.final.pdf" gives "PDF", while a name without a dot gives
                // "", which both branches later turn into "FILE".
                val extension = fileName.substringAfterLast('.', "").uppercase(Locale.getDefault())
                val formattedSize = formatFileSize(totalSize)
                // This is the same pattern the handler uses for its pending record, so dates in
                // history look alike.
                val currentDate = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(Date())

                // Any other status, such as pending, running or paused, saves nothing and shows
                // nothing.
                when (status) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        var fileUri: Uri
                        // Prefer a secure FileProvider URI if we have a local file path
                        if (!localUriStr.isNullOrEmpty()) {
                            try {
                                val parsedUri = Uri.parse(localUriStr)
                                // A file-scheme path is wrapped through FileProvider with the
                                // authority packageName + ".fileprovider", so other apps can open
                                // it. Any other scheme, such as content, passes through unchanged.
                                if (parsedUri.scheme == "file") {
                                    val path = parsedUri.path ?: ""
                                    val file = File(path)
                                    fileUri = FileProvider.getUriForFile(
                                        context,
                                        context.packageName + ".fileprovider",
                                        file
                                    )
                                } else {
                                    fileUri = parsedUri
                                }
                            } catch (e: Exception) {
                                // If wrapping throws, for example because the file lies outside
                                // the provider's configured paths, the raw parsed URI is kept
                                // instead.
                                fileUri = Uri.parse(localUriStr)
                            }
                        } else {
                            // Ask DownloadManager for the URI of the downloaded file
                            fileUri = downloadManager.getUriForDownloadedFile(downloadId) ?: Uri.EMPTY
                        }

                        // Save historical record
                        val formattedExt = if (extension.isNotEmpty()) extension else "FILE"
                        val record = DownloadRecord(
                            id = downloadId,
                            fileName = fileName,
                            fileType = formattedExt,
                            fileSizeFormatted = formattedSize,
                            downloadDateFormatted = currentDate,
                            timestamp = System.currentTimeMillis(),
                            localUri = fileUri.toString(),
                            mimeType = mimeType,
                            isSuccessful = true
                        )
                        // When neither a local URI nor a DownloadManager URI exists, Uri.EMPTY is
                        // used, so localUri is stored as an empty string.
                        historyStorage.saveRecord(record)

                        // Show completion notification
                        notificationManager.showDownloadCompletedNotification(
                            downloadId.toInt(),
                            fileName,
                            fileUri,
                            mimeType
                        )
                    }
                    DownloadManager.STATUS_FAILED -> {
                        val reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)
                        // A missing reason column yields -1, which then appears in the failure
                        // message.
                        val reasonCode = if (reasonIndex != -1) cursor.getInt(reasonIndex) else -1

                        val formattedExt = if (extension.isNotEmpty()) extension else "FILE"
                        val record = DownloadRecord(
                            id = downloadId,
                            fileName = fileName,
                            fileType = formattedExt,
                            fileSizeFormatted = "Failed",
                            downloadDateFormatted = currentDate,
                            timestamp = System.currentTimeMillis(),
                            localUri = "",
                            mimeType = mimeType,
                            isSuccessful = false
                        )
                        historyStorage.saveRecord(record)

                        // As on success, the Long id is narrowed with toInt. The handler does the
                        // same for its started notification, so both use the same notification id.
                        notificationManager.showDownloadFailedNotification(
                            downloadId.toInt(),
                            fileName,
                            "Error code: $reasonCode"
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Exceptions are printed and swallowed so the receiver does not crash; finally still
            // closes the cursor.
            e.printStackTrace()
        } finally {
            cursor.close()
        }
    }

    private fun formatFileSize(size: Long): String {
        // Zero or negative sizes are shown as "0 B".
        if (size <= 0) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB")
        var scaledSize = size.toDouble()
        var unitIndex = 0
        // For example, 1,572,864 bytes becomes 1536 KB, then 1.5 MB, giving "1.5 MB". The loop
        // stops at GB, so 2 TB shows as "2048.0 GB".
        while (scaledSize >= 1024 && unitIndex < units.size - 1) {
            scaledSize /= 1024
            unitIndex++
        }
        // The default locale sets the decimal separator, so some locales show "1,5 MB".
        return String.format(Locale.getDefault(), "%.1f %s", scaledSize, units[unitIndex])
    }
}
