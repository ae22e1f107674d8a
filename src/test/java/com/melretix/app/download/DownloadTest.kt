/*
 * Drives the download path under Robolectric. A page download enters through the WebView's
 * download listener. The test then reads what reached the shadow DownloadManager, the notification
 * shade, the latest toast and the app's download history storage. Completion is simulated in
 * order: set the shadow request's status and size, send ACTION_DOWNLOAD_COMPLETE, then idle the
 * main looper so the receiver has run before anything is asserted. The @Before hook points the
 * public Download folder into external storage so request destinations end in that folder, and
 * each test ends by clearing the FileProvider cache.
 */
package com.melretix.app.download

import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.webkit.CookieManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melretix.app.MelreTixApp
import com.melretix.app.clearFileProviderCache
import com.melretix.app.openPortal
import com.melretix.app.ui.MainActivity
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class DownloadTest {
    /**
     * Launches MainActivity afresh for every test; the app, system services and WebView are all
     * reached through this rule.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    @After fun tearDown() = clearFileProviderCache()

    // As on a device, the public Download folder lies in external storage (Robolectric splits them)
    @Before fun publicFoldersInExternalStorage() =
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())

    /**
     * These are getters rather than initialised vals, so the activity is looked up only after the
     * rule has launched it, not when JUnit constructs the test instance.
     */
    private val app get() = compose.activity.application as MelreTixApp
    private val downloads get() = shadowOf(app.getSystemService(DownloadManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * The same URL carries the cookie and the download, so the Cookie header on the request can be
     * matched against it.
     */
    private val reportUrl = "https://portal.example/files/7"

    /** Starts a download from the page, as the WebView's download listener is called; returns its id. */
    private fun downloadReport(): Long {
        // openPortal yields the WebView and its shadow; only the shadow is needed to reach the
        // registered download listener.
        val (_, shadow) = compose.openPortal()
        // The cookie is set before the download starts so the enqueued request can carry it, as
        // checked in the first test.
        CookieManager.getInstance().setCookie(reportUrl, "session=abc")
        // Arguments are URL, user agent, content disposition, MIME type and length (1536 bytes);
        // the quoted filename in the disposition becomes the request title and file name.
        shadow.downloadListener.onDownloadStart(reportUrl, "PortalAgent", "attachment; filename=\"report.pdf\"", "application/pdf", 1536)
        // A fresh activity starts with empty history, so the first record is the one this download
        // created.
        return app.downloadHistoryStorage.getAllRecords().first().id
    }

    /**
     * Gives the shadow request a final status and a 1536-byte size before broadcasting, because
     * the receiver reads both from DownloadManager.
     */
    private fun completeDownload(id: Long, status: Int) {
        shadowOf(downloads.getRequest(id)).apply { setStatus(status); setTotalSize(1536) }
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // Without idling, the broadcast receiver would not have run when the caller reads the
        // record or notification.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun pageDownloadIsEnqueuedNotifiedRecordedAndToasted() {
        val id = downloadReport()
        val request = shadowOf(downloads.getRequest(id))
        assertEquals("report.pdf", request.title)
        // Request headers come as a list of pairs; the map allows lookup by name.
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals("session=abc", headers["Cookie"])
        assertEquals("PortalAgent", headers["User-Agent"])
        assertTrue(headers.containsKey("Referer"))
        // Only the ending is checked, because the storage root differs between environments.
        assertTrue(request.destination.toString().endsWith("/Download/report.pdf"))
        assertEquals("Download started: report.pdf", ShadowToast.getTextOfLatestToast())
        // The notification is posted under the download id narrowed to Int.
        assertEquals("report.pdf", notifications.getNotification(id.toInt()).extras.getString("android.text"))
        val record = app.downloadHistoryStorage.getAllRecords().single()
        // Before completion the record is a placeholder: the size reads as in progress, there is
        // no local URI, and it is not successful.
        assertEquals(listOf("report.pdf", "PDF", "Downloading...", "", false),
            listOf(record.fileName, record.fileType, record.fileSizeFormatted, record.localUri, record.isSuccessful))
    }

    @Test fun sameUrlWithinTwoSecondSlotIsDropped() {
        val (_, shadow) = compose.openPortal()
        // Null user agent and disposition and a zero length are accepted; only the URL and time
        // slot decide whether a start is dropped.
        val start = { shadow.downloadListener.onDownloadStart(reportUrl, null, null, "application/pdf", 0) }
        // The slot follows the wall clock: repeat early in one slot, then again in the next
        Thread.sleep(2_000 - System.currentTimeMillis() % 2_000)
        start()
        start()
        assertEquals(1, downloads.requestCount)
        // The sleep reaches the next 2-second boundary: at 4.6 s past the even second it waits
        // 2000 - 600 = 1400 ms. A start made there falls in a new slot and is enqueued.
        Thread.sleep(2_000 - System.currentTimeMillis() % 2_000)
        start()
        assertEquals(2, downloads.requestCount)
    }

    @Test fun completedDownloadIsRecordedAndItsNotificationOpensTheFile() {
        val id = downloadReport()
        completeDownload(id, DownloadManager.STATUS_SUCCESSFUL)
        val record = app.downloadHistoryStorage.getAllRecords().single()
        assertEquals(id, record.id)
        assertTrue(record.isSuccessful)
        // 1536 bytes / 1024 = 1.5, shown with one decimal and a KB unit.
        assertEquals("1.5 KB", record.fileSizeFormatted)
        // The finished record stores a FileProvider content URI under the downloads path, not a
        // file path.
        assertEquals("content://com.melretix.app.fileprovider/downloads/report.pdf", record.localUri)
        val notification = notifications.getNotification(id.toInt())
        // savedIntent is the Intent wrapped by the notification's PendingIntent, i.e. what tapping
        // it would start.
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals(Uri.parse(record.localUri), open.data)
        assertEquals(record.mimeType, open.type)
        // The viewer must be granted read access, or it could not open the content URI.
        assertTrue(open.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test fun failedDownloadIsRecordedAsFailedAndNotified() {
        val id = downloadReport()
        completeDownload(id, DownloadManager.STATUS_FAILED)
        val record = app.downloadHistoryStorage.getAllRecords().single()
        // A failed download keeps its id, shows "Failed" as size and has no local URI.
        assertEquals(listOf(id, "Failed", "", false),
            listOf(record.id, record.fileSizeFormatted, record.localUri, record.isSuccessful))
        assertEquals("Download failed", notifications.getNotification(id.toInt()).extras.getString("android.title"))
    }

    @Test fun unknownIdOrOtherActionChangesNothing() {
        val id = downloadReport()
        val before = app.downloadHistoryStorage.getAllRecords()
        // An id 100 above the real one matches no request, so the receiver must leave history
        // untouched.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 100))
        shadowOf(Looper.getMainLooper()).idle()
        // The status is set to successful first, so the direct call below would visibly change the
        // record if the receiver ignored the action.
        shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL)
        // The receiver is called directly with a non-completion action; it must be ignored even
        // though the id is valid.
        DownloadCompletedReceiver().onReceive(app, Intent(Intent.ACTION_VIEW).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        assertEquals(before, app.downloadHistoryStorage.getAllRecords())
        // The notification keeps its in-progress title, showing neither event reached the
        // completion path.
        assertEquals("Downloading", notifications.getNotification(id.toInt()).extras.getString("android.title"))
    }
}
