/*
 * Checks the first frames after launch and the WebView's setup once the portal opens. With the
 * main clock held, the splash is on screen and no WebView exists yet. openPortal then moves past
 * it. The test reads the WebView settings, the two JavaScript interfaces, the clients, the
 * download listener, and the notification permission requested at launch.
 */
package com.melretix.app.ui

import android.Manifest
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melretix.app.MelreTixApp
import com.melretix.app.clearFileProviderCache
import com.melretix.app.findWebView
import com.melretix.app.openPortal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LaunchTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    @After fun tearDown() = clearFileProviderCache()

    @Test fun launchShowsSplashThenPortalWebView() {
        // Holding the clock keeps the splash from being passed before it is checked.
        compose.mainClock.autoAdvance = false
        assertTrue(compose.activity.application is MelreTixApp)
        compose.onNodeWithText("MelreTix").assertExists()
        assertNull(compose.activity.findWebView())

        val (webView, shadow) = compose.openPortal()
        compose.onNodeWithText("MelreTix").assertDoesNotExist()
        assertEquals("https://portal.example", shadow.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertFalse(webView.settings.allowFileAccess)
        // The default user agent is kept, with the app's own token appended at the end.
        assertTrue(webView.settings.userAgentString.endsWith("ExamplePortalApp/1.0"))
        assertNotNull(shadow.getJavascriptInterface("AndroidPrintHost"))
        assertNotNull(shadow.getJavascriptInterface("AndroidLoginHost"))
        assertNotNull(shadow.webViewClient)
        assertNotNull(shadow.webChromeClient)
        assertNotNull(shadow.downloadListener)
        // The launch request asks for the notification permission and nothing else.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.single())
    }
}
