/*
 * Keeps at most one WebView geolocation request and answers it exactly once. Every grant or deny
 * goes through answer, which clears the stored callback before invoking it, so a second answer
 * finds nothing to call. The context parameter is not kept.
 */
package com.melretix.app.location

import android.content.Context
import android.webkit.GeolocationPermissions

/**
 * Holds the page's pending geolocation request until the user's choice answers it, once.
 */
class LocationManager(context: Context) {
    private var pendingOrigin: String? = null
    private var pendingCallback: GeolocationPermissions.Callback? = null

    /**
     * Keeps a new request; an older one still waiting is denied first.
     */
    fun setPendingRequest(origin: String?, callback: GeolocationPermissions.Callback?) {
        // Denies the previous request so its callback is never left waiting. With nothing pending,
        // this does nothing.
        denyGeolocationPermission()
        pendingOrigin = origin
        pendingCallback = callback
    }

    fun grantGeolocationPermission(remember: Boolean) = answer(allow = true, retain = remember)

    fun denyGeolocationPermission() = answer(allow = false, retain = false)

    private fun answer(allow: Boolean, retain: Boolean) {
        val callback = pendingCallback
        pendingCallback = null
        callback?.invoke(pendingOrigin, allow, retain)
        pendingOrigin = null
    }
}
