/*
 * Four screen identifiers with no data or behavior of their own.
 */
package com.melretix.app.ui

/**
 * The screens MainActivity switches between.
 */
enum class AppDestination {
    SPLASH,
    WEBVIEW,
    DOWNLOAD_HISTORY,
    ABOUT
}
