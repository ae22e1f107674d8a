/*
 * Robolectric helpers that drive MainActivity through launch and give tests the portal WebView
 * with its shadow. They also provide fake WebResourceRequest and FileChooserParams objects to feed
 * the WebView's clients directly. openPortal comes first: it advances the compose clock past the
 * splash, answers the launch permission request and clears the activity starts recorded so far.
 * Later assertions then see only what the test triggers. requestFiles calls the installed
 * WebChromeClient and returns the request, so a test can inspect what its callback received.
 */
package com.melretix.app

import android.app.Activity
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.content.Intent
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.core.content.FileProvider
import com.melretix.app.ui.MainActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

// FileProvider caches its roots in a static map, while Robolectric gives every test a new data dir.
fun clearFileProviderCache() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

/**
 * Depth-first search from the decor view. Children are visited in index order, and the first
 * WebView found is returned, or null when there is none.
 */
fun Activity.findWebView(): WebView? {
    fun find(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    return find(window.decorView)
}

/**
 * Answers the activity's pending runtime permission request as the system dialog would, through
 * the platform's own result path; returns the permissions that were asked.
 */
fun Activity.answerPermissionRequest(result: Int): Array<String> {
    // Reads the permissions of the last request recorded by the shadow, so a request must already
    // have been made.
    val asked = shadowOf(this).lastRequestedPermission.requestedPermissions
    // Delivers a result for the intent that buildRequestPermissionsIntent builds, the same path
    // the system dialog answers. Every asked permission gets the same result: two permissions with
    // PERMISSION_DENIED give [-1, -1].
    shadowOf(this).receiveResult(packageManager.buildRequestPermissionsIntent(asked), Activity.RESULT_OK,
        Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(asked.size) { result }))
    return asked
}

/**
 * Lets the splash time out, declines the launch's notification permission request as a user may,
 * and returns the portal's WebView with its shadow.
 */
fun AndroidComposeTestRule<*, MainActivity>.openPortal(): Pair<WebView, ShadowWebView> {
    // Two seconds passes the 1.5-second splash delay. waitForIdle then lets the destination change
    // and the portal compose.
    mainClock.advanceTimeBy(2_000)
    waitForIdle()
    activity.answerPermissionRequest(PackageManager.PERMISSION_DENIED)
    // Forgets activities started during launch, so a test's next-started-activity checks see only
    // its own.
    shadowOf(activity.application).clearNextStartedActivities()
    val webView = activity.findWebView() ?: error("no WebView on the portal screen")
    return webView to shadowOf(webView)
}

/** A request as the WebView hands it to its client. */
fun pageRequest(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}

/** The page's file chooser request: its parameters and what its callback received. */
class FileChooserRequest(private val types: Array<String>, private val multiple: Boolean) : WebChromeClient.FileChooserParams() {
    /**
     * Each callback call appends one entry: the chosen uris as a list, or null when the chooser
     * was cancelled.
     */
    val answers = mutableListOf<List<Uri>?>()
    val callback = ValueCallback<Array<Uri>> { answers.add(it?.toList()) }
    override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
    override fun getAcceptTypes() = types
    override fun isCaptureEnabled() = false
    override fun getTitle(): CharSequence? = null
    override fun getFilenameHint(): String? = null
    override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
}

/**
 * Passes the request as both callback and params to the WebView's current WebChromeClient, which
 * must already be set, and returns it for assertions.
 */
fun ShadowWebView.requestFiles(webView: WebView, types: Array<String> = arrayOf("image/*"), multiple: Boolean = false) =
    FileChooserRequest(types, multiple).also { webChromeClient.onShowFileChooser(webView, it.callback, it) }
