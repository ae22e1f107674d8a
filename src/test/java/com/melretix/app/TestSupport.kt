package com.melretix.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.core.content.FileProvider
import com.melretix.app.ui.MainActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

// FileProvider caches its roots in a static map, while Robolectric gives every test a new data dir.
fun clearFileProviderCache() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

fun Activity.findWebView(): WebView? {
    fun find(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    return find(window.decorView)
}

/** Lets the splash time out and returns the portal's WebView with its shadow. */
fun AndroidComposeTestRule<*, MainActivity>.openPortal(): Pair<WebView, ShadowWebView> {
    mainClock.advanceTimeBy(2_000)
    waitForIdle()
    val webView = activity.findWebView() ?: error("no WebView on the portal screen")
    return webView to shadowOf(webView)
}
