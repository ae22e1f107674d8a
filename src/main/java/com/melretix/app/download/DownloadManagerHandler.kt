package com.melretix.app.download

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.widget.Toast
import com.melretix.app.data.DownloadHistoryStorage
import com.melretix.app.data.DownloadRecord
import com.melretix.app.notification.AppNotificationManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Enqueues WebView downloads with DownloadManager, then posts a started notification and a pending
 * history record.
 */
class DownloadManagerHandler(
    private val context: Context,
    private val notificationManager: AppNotificationManager,
    private val historyStorage: DownloadHistoryStorage
) {
    private val downloadManager: DownloadManager =
        context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    // Keys of recent requests, used to drop repeated calls for the same URL within a 2-second slot
    private val recentUrls = mutableSetOf<String>()

    fun handleDownload(url: String, userAgent: String?, contentDisposition: String?, mimeType: String?) {
        // The key combines the URL with the current 2-second slot, so the same URL at 3999 ms and
        // 4001 ms falls into different slots and both pass. Keys of earlier slots are dropped.
        val slot = System.currentTimeMillis() / 2000
        recentUrls.retainAll { it.endsWith("-$slot") }
        val downloadKey = "$url-$slot"
        if (recentUrls.contains(downloadKey)) {
            return
        }
        recentUrls.add(downloadKey)

        try {
            var fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
            // "downloadfile" plus an extension is the name guessFileName gives when nothing better
            // is known; it is replaced by a timestamped name with an extension from the MIME type,
            // or "bin".
            if (fileName.isNullOrBlank() || fileName.substringBeforeLast('.') == "downloadfile") {
                val mimeExt = getExtensionFromMime(mimeType) ?: "bin"
                fileName = "northwind_file_${System.currentTimeMillis()}.${mimeExt}"
            }

            // Forward the WebView cookies for this URL to the download request
            // A null result means no cookies, and the header is skipped.
            val cookies = CookieManager.getInstance().getCookie(url)

            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setMimeType(mimeType ?: getMimeTypeFromFileName(fileName))
                
                if (!cookies.isNullOrEmpty()) {
                    addRequestHeader("Cookie", cookies)
                }
                
                if (!userAgent.isNullOrEmpty()) {
                    addRequestHeader("User-Agent", userAgent)
                }
                
                // Send the site as referer
                addRequestHeader("Referer", "https://northwind.example/")

                setTitle(fileName)
                setDescription("Downloading from Northwind...")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                
                // Allow on all networks
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
            }

            val downloadId = downloadManager.enqueue(request)

            // 1. Show In-Progress Notification
            notificationManager.showDownloadStartedNotification(downloadId.toInt(), fileName)

            // 2. Add pending record to download history
            val extension = fileName.substringAfterLast('.', "").uppercase(Locale.getDefault())
            val currentDate = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(Date())
            // Pending record, not yet successful, with an empty URI and "Downloading..." as size;
            // the completion receiver saves a record with the same download id.
            val record = DownloadRecord(
                id = downloadId,
                fileName = fileName,
                fileType = if (extension.isNotEmpty()) extension else "FILE",
                fileSizeFormatted = "Downloading...",
                downloadDateFormatted = currentDate,
                timestamp = System.currentTimeMillis(),
                localUri = "",
                mimeType = mimeType ?: getMimeTypeFromFileName(fileName),
                isSuccessful = false
            )
            historyStorage.saveRecord(record)

            // Show success toast message
            Toast.makeText(context, "Download started: $fileName", Toast.LENGTH_SHORT).show()

        } catch (e: Exception) {
            Toast.makeText(context, "Download failed: ${e.message}", Toast.LENGTH_LONG).show()
            // No download id exists here, so the notification id comes from the clock, in the
            // range 0 to 9999.
            notificationManager.showDownloadFailedNotification((System.currentTimeMillis() % 10000).toInt(), "File", e.message)
        }
    }

    private fun getExtensionFromMime(mimeType: String?): String? {
        return mimeType?.let {
            MimeTypeMap.getSingleton().getExtensionFromMimeType(it)
        }
    }

    /**
     * A name without a dot yields an empty extension, which maps to the generic binary type.
     */
    private fun getMimeTypeFromFileName(fileName: String): String {
        val extension = fileName.substringAfterLast('.', "")
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase(Locale.getDefault())) ?: "application/octet-stream"
    }
}
