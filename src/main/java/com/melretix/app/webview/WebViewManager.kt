/*
 * Owns one WebView: it configures the WebView once and then acts as a thin wrapper for navigation
 * and teardown. setupWebView attaches the event clients, routes downloads to
 * DownloadManagerHandler, applies settings, registers the print and login bridges, and enables
 * cookies. It should run before the first loadUrl so that interception and bridges apply to that
 * load. After destroy the WebView is finished and none of the other methods should be called.
 */
package com.melretix.app.webview

import android.app.Activity
import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import com.melretix.app.data.LoginCredentialStorage
import com.melretix.app.download.DownloadManagerHandler
import com.melretix.app.util.WebAppLoginInterface
import com.melretix.app.util.WebAppPrintInterface

/**
 * Centralized manager to configure, secure, and maintain the WebView state.
 */
class WebViewManager(
    private val context: Context,
    private val webView: WebView,
    private val downloadHandler: DownloadManagerHandler,
    private val credentialStorage: LoginCredentialStorage
) {

    fun setupWebView(
        clientManager: WebViewClientManager,
        chromeClientManager: WebChromeClientManager
    ) {
        // These clients replace any earlier ones, so calling setupWebView again rebinds all
        // callbacks.
        webView.webViewClient = clientManager
        webView.webChromeClient = chromeClientManager

        // Set Download Listener
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            downloadHandler.handleDownload(url, userAgent, contentDisposition, mimetype)
        }

        // JavaScript must stay enabled, because both the injected script and the bridge objects
        // depend on it.
        webView.settings.apply {
            // Core Settings
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            setGeolocationEnabled(true)

            // Viewport & Layout settings
            useWideViewPort = true
            loadWithOverviewMode = true
            
            // Zoom: gestures enabled, on-screen controls hidden
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            
            // Local File Blocking
            allowFileAccess = false
            allowContentAccess = true
            // Security restrictions to deeply block cross-origin access to system file/device storage
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            
            // Block mixed content
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

            // Cache settings (Network | Cache Fallback)
            cacheMode = WebSettings.LOAD_DEFAULT

            // Media & Media Auto-play Controls
            mediaPlaybackRequiresUserGesture = false
            
            // Enable Autofill capture
            saveFormData = true

            // Append the app identifier to the default UserAgent
            userAgentString = "$userAgentString ExamplePortalApp/1.0"
        }

        // Add Print and Login JavaScript Interfaces
        (webView.context as? Activity)?.let { activity ->
            webView.addJavascriptInterface(
                WebAppPrintInterface(activity, webView),
                "AndroidPrintHost"
            )
            // Both bridges are registered only when the WebView's context is an Activity.
            // Otherwise window.AndroidPrintHost and AndroidLoginHost stay undefined, and the
            // injected script skips its print and login parts. Bridges are visible only to pages
            // loaded after registration.
            webView.addJavascriptInterface(
                WebAppLoginInterface(activity, credentialStorage) {
                    // Reloading reruns onPageFinished, which rebuilds the saved-login list from
                    // storage after the bridge changes it.
                    webView.reload()
                },
                "AndroidLoginHost"
            )
        }

        // Cookies settings
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // The third-party cookie setting applies per WebView, so it must be given this instance.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        // Minor scroll / gesture customization
        webView.isVerticalScrollBarEnabled = true
        webView.isHorizontalScrollBarEnabled = false
        webView.overScrollMode = WebView.OVER_SCROLL_NEVER
    }

    fun loadUrl(url: String) {
        webView.loadUrl(url)
    }

    fun reload() {
        webView.reload()
    }

    fun canGoBack(): Boolean = webView.canGoBack()

    /**
     * The guard makes this a no-op when there is no history.
     */
    fun goBack() {
        if (webView.canGoBack()) {
            webView.goBack()
        }
    }

    /**
     * Cleans resources to prevent memory leaks.
     */
    fun destroy() {
        // The steps run in order: stop the current load, swap to a blank page to drop the page and
        // its scripts, clear history, detach child views, then destroy. Any exception is printed
        // and swallowed, so teardown never throws to the caller.
        try {
            webView.stopLoading()
            webView.loadUrl("about:blank")
            webView.clearHistory()
            webView.removeAllViews()
            // Release memory occupied by WebView effectively
            webView.destroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
