/*
 * Forwards three WebChromeClient events. Load progress goes straight to a callback. A file chooser
 * request is stored in FileUploadManager, then announced with the accept types, multiple flag and
 * capture flag read back from it. A geolocation prompt is stored in LocationManager before the UI
 * is told. In both cases the request is stored first, so a UI handler that reacts at once finds it
 * pending.
 */
package com.melretix.app.webview

import android.content.Context
import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.melretix.app.location.LocationManager
import com.melretix.app.upload.FileUploadManager

/**
 * Reports page progress and hands the page's file chooser and geolocation requests to their
 * managers, announcing each to the UI.
 */
class WebChromeClientManager(
    context: Context,
    private val fileUploadManager: FileUploadManager,
    private val locationManager: LocationManager,
    private val onProgressChanged: (Int) -> Unit,
    private val onLocationPermissionRequested: () -> Unit,
    // Accept types, multiple selection, capture
    private val onFileChooserRequested: (Array<String>, Boolean, Boolean) -> Unit
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        onProgressChanged.invoke(newProgress)
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        fileUploadManager.setCallback(filePathCallback, fileChooserParams)
        onFileChooserRequested(
            fileUploadManager.getAcceptTypes(),
            fileUploadManager.allowsMultiple(),
            fileUploadManager.isCaptureEnabled()
        )
        // True tells WebView the chooser is handled and filePathCallback will be answered later.
        // It must be answered exactly once, with null for a cancel, before the page can open
        // another chooser.
        return true
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        locationManager.setPendingRequest(origin, callback)
        onLocationPermissionRequested()
    }
}
