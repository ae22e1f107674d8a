/*
 * Drives the portal screen by calling the WebView's client callbacks directly through its shadow.
 * After each call it checks the Compose UI, the activities started and which WebView is current.
 * Retry, Home, renderer loss and returning from About or history all compose a new WebView. Tests
 * therefore look it up again with findWebView instead of reusing the first instance, and check
 * that a replaced WebView was destroyed. pageRequest builds the WebResourceRequest passed to the
 * client, main-frame by default.
 */
package com.melretix.app.ui

import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melretix.app.MelreTixApp
import com.melretix.app.clearFileProviderCache
import com.melretix.app.data.DownloadRecord
import com.melretix.app.findWebView
import com.melretix.app.openPortal
import com.melretix.app.pageRequest
import com.melretix.app.requestFiles
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class PortalScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    @After fun tearDown() = clearFileProviderCache()

    /**
     * A getter so the application is read from the launched activity.
     */
    private val app get() = compose.activity.application as MelreTixApp

    /**
     * Opens the menu by its content description, picks the item by label, then idles so the chosen
     * screen or action has taken effect.
     */
    private fun openQuickMenuItem(label: String) {
        compose.onNodeWithContentDescription("Quick Menu").performClick()
        compose.onNodeWithText(label).performClick()
        compose.waitForIdle()
    }

    @Test fun pageLoadDrivesProgressBarAndOverlay() {
        val (webView, shadow) = compose.openPortal()
        // A page start shows the full overlay until progress is reported.
        shadow.webViewClient.onPageStarted(webView, "https://portal.example/", null)
        compose.waitForIdle()
        compose.onNodeWithText("Loading page...").assertExists()

        // Progress 50 of 100 hides the overlay and shows a determinate bar at 0.5 in the 0 to 1
        // range.
        shadow.webChromeClient.onProgressChanged(webView, 50)
        compose.waitForIdle()
        compose.onNodeWithText("Loading page...").assertDoesNotExist()
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.5f, 0f..1f))).assertExists()

        // Finishing hides the bar and runs script asking the login bridge for saved accounts.
        shadow.webViewClient.onPageFinished(webView, "https://portal.example/")
        compose.waitForIdle()
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.5f, 0f..1f))).assertDoesNotExist()
        assertTrue(shadow.lastEvaluatedJavascript.contains("AndroidLoginHost.getSavedAccountsJson"))
    }

    @Test fun portalLinksStayInsideAndOthersGoOut() {
        val (webView, shadow) = compose.openPortal()
        val client = shadow.webViewClient
        val started = shadowOf(app)
        // The portal host and its subdomains stay in the WebView: the client returns false and
        // starts nothing.
        for (url in listOf("https://portal.example/tickets", "https://help.portal.example/faq")) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, pageRequest(url)))
            assertNull(started.nextStartedActivity)
        }
        // Other hosts, including one whose name merely ends with the portal's name without a dot
        // boundary, and non-web schemes all return true and open ACTION_VIEW on the exact URL.
        for (url in listOf("https://other.example/x", "https://notportal.example/", "tel:+15550100",
                "mailto:help@portal.example", "sms:+15550100", "whatsapp://send?text=hi")) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, pageRequest(url)))
            val intent = started.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(Uri.parse(url), intent.data)
        }
    }

    @Test fun loadErrorsShowErrorScreenWithRetryAndHome() {
        // Declared var because each recovery swaps in a new WebView.
        var (webView, shadow) = compose.openPortal()
        val networkError = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A failed sub-resource is no page error
        shadow.webViewClient.onReceivedError(webView, pageRequest("https://portal.example/a.png", mainFrame = false), networkError)
        compose.waitForIdle()
        compose.onNodeWithText("Unable to load page").assertDoesNotExist()

        // Only a main-frame error opens the error screen, showing the description and the failed
        // target URL.
        shadow.webViewClient.onReceivedError(webView, pageRequest("https://portal.example/home"), networkError)
        compose.waitForIdle()
        compose.onNodeWithText("Unable to load page").assertExists()
        compose.onNodeWithText("net::ERR_NAME_NOT_RESOLVED").assertExists()
        compose.onNodeWithText("Target: https://portal.example/home").assertExists()
        // Retry discards the failed WebView and reloads the failed URL in a new one.
        compose.onNodeWithText("Retry").performClick()
        compose.waitForIdle()
        val retried = compose.activity.findWebView()!!
        assertNotSame(webView, retried)
        assertTrue(shadow.wasDestroyCalled())
        assertEquals("https://portal.example/home", shadowOf(retried).lastLoadedUrl)

        webView = retried; shadow = shadowOf(retried)
        // An HTTP error on a main-frame request shows its status code and reason phrase.
        shadow.webViewClient.onReceivedHttpError(webView, pageRequest("https://portal.example/missing"),
            WebResourceResponse("text/html", "utf-8", 404, "Not Found", emptyMap(), null))
        compose.waitForIdle()
        compose.onNodeWithText("HTTP Error 404: Not Found").assertExists()
        compose.onNodeWithText("Error code: 404").assertExists()
        // Home loads the start URL, again in a new WebView.
        compose.onNodeWithText("Home").performClick()
        compose.waitForIdle()
        webView = compose.activity.findWebView()!!; shadow = shadowOf(webView)
        assertEquals("https://portal.example", shadow.lastLoadedUrl)

        var cancelled = false
        // The handler records cancel, so the test can prove the connection was not allowed to
        // proceed.
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }
        @Suppress("DEPRECATION")
        val certificate = SslCertificate("portal.example", "Unknown CA", "01.01.2026", "01.01.2027")
        // An untrusted-CA error is cancelled, and its error type selects the certificate-authority
        // message.
        shadow.webViewClient.onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, certificate, "https://portal.example/"))
        compose.waitForIdle()
        assertTrue(cancelled)
        compose.onNodeWithText("Security Alert: Connection Blocked").assertExists()
        compose.onNodeWithText("Security Alert: Certificate authority is not trusted. Connection blocked to protect your privacy.").assertExists()
    }

    @Test fun rendererGoneToastsAndReopensPageInFreshWebView() {
        val (webView, shadow) = compose.openPortal()
        // Loading a page first makes it the URL reopened after the crash.
        webView.loadUrl("https://portal.example/tickets")
        // Returning true reports the renderer loss as handled, so the app process is not killed
        // with it.
        assertTrue(shadow.webViewClient.onRenderProcessGone(webView, null))
        compose.waitForIdle()
        assertEquals("WebView renderer reset", ShadowToast.getTextOfLatestToast())
        val fresh = compose.activity.findWebView()!!
        assertNotSame(webView, fresh)
        assertTrue(shadow.wasDestroyCalled())
        assertEquals("https://portal.example/tickets", shadowOf(fresh).lastLoadedUrl)
    }

    @Test fun quickMenuRefreshReloadsPortal() {
        val (_, shadow) = compose.openPortal()
        openQuickMenuItem("Refresh Portal")
        // Refresh reloads the existing WebView once rather than replacing it.
        assertEquals(1, shadow.reloadInvocations)
    }

    @Test fun quickMenuAboutShowsAboutScreenAndBack() {
        compose.openPortal()
        openQuickMenuItem("About App")
        // The About screen takes the WebView's place; going back composes a new one at the start
        // URL.
        compose.onNodeWithText("Version 1.0").assertExists()
        assertNull(compose.activity.findWebView())
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Version 1.0").assertDoesNotExist()
        assertEquals("https://portal.example", shadowOf(compose.activity.findWebView()!!).lastLoadedUrl)
    }

    @Test fun downloadHistoryListsOpensAndClearsRecords() {
        val storage = app.downloadHistoryStorage
        // Failed records carry "Failed" as size and an empty URI, as the download receiver writes
        // them.
        fun record(id: Long, name: String, uri: String, ok: Boolean) = DownloadRecord(id, name, "PDF",
            if (ok) "1.5 KB" else "Failed", "01 Dec 2026, 10:00 AM", id, uri, "application/pdf", ok)
        storage.saveRecord(record(1, "old.pdf", "", false))
        storage.saveRecord(record(2, "new.pdf", "content://com.melretix.app.fileprovider/downloads/new.pdf", true))
        compose.openPortal()
        openQuickMenuItem("My Downloads")

        // The record saved second is listed above the first.
        val top = compose.onNodeWithText("new.pdf").fetchSemanticsNode().boundsInRoot.top
        assertTrue(top < compose.onNodeWithText("old.pdf").fetchSemanticsNode().boundsInRoot.top)
        // The subtitle joins type, size and date with bullets.
        compose.onNodeWithText("PDF • 1.5 KB • 01 Dec 2026, 10:00 AM").assertExists()
        // A record without a URI cannot be opened, so tapping it starts nothing.
        compose.onNodeWithText("old.pdf").performClick()
        assertNull(shadowOf(app).nextStartedActivity)
        compose.onNodeWithText("new.pdf").performClick()
        // Opening a finished record views its content URI with the stored MIME type.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("content://com.melretix.app.fileprovider/downloads/new.pdf"), opened.data)
        assertEquals("application/pdf", opened.type)

        // Clearing empties the storage itself, not only the list, and shows the empty state.
        compose.onNodeWithContentDescription("Clear History").performClick()
        compose.onNodeWithText("No downloads yet").assertExists()
        assertTrue(storage.getAllRecords().isEmpty())
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        compose.onNodeWithText("No downloads yet").assertDoesNotExist()
        assertEquals("https://portal.example", shadowOf(compose.activity.findWebView()!!).lastLoadedUrl)
    }

    /**
     * Back is consumed by the innermost layer first: sheet, then overlay screen, then error
     * screen, then page history, and only then finishes the activity.
     */
    @Test fun backClosesDialogThenScreenThenErrorThenHistoryThenFinishes() {
        val (webView, shadow) = compose.openPortal()
        val back = { compose.activity.onBackPressedDispatcher.onBackPressed(); compose.waitForIdle() }
        // A file request shows the upload sheet; closing it with back must still answer the page
        // once with null.
        val request = shadow.requestFiles(webView)
        compose.waitForIdle()
        compose.onNodeWithText("Upload Document").assertExists()
        back()
        compose.onNodeWithText("Upload Document").assertDoesNotExist()
        assertEquals(listOf(null), request.answers)

        openQuickMenuItem("About App")
        back()
        compose.onNodeWithText("Version 1.0").assertDoesNotExist()

        val current = compose.activity.findWebView()!!
        shadowOf(current).webViewClient.onReceivedHttpError(current, pageRequest("https://portal.example/x"),
            WebResourceResponse("text/html", "utf-8", 500, "Server Error", emptyMap(), null))
        compose.waitForIdle()
        // Back on the error screen returns to the WebView, whose last load is the failed URL.
        back()
        compose.onNodeWithText("Unable to load page").assertDoesNotExist()
        assertEquals("https://portal.example/x", shadowOf(compose.activity.findWebView()!!).lastLoadedUrl)

        val page = shadowOf(compose.activity.findWebView()!!)
        // Two history entries make going back possible, so the first back calls goBack instead of
        // finishing.
        page.pushEntryToHistory("https://portal.example")
        page.pushEntryToHistory("https://portal.example/tickets")
        back()
        assertEquals(1, page.goBackInvocations)
        assertFalse(compose.activity.isFinishing)
        // With no earlier entry left, back finishes the activity.
        back()
        assertTrue(compose.activity.isFinishing)
    }
}
