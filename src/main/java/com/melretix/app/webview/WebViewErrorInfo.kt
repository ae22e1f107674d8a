package com.melretix.app.webview

/**
 * Data class packaging web-related network & SSL errors.
 */
data class WebViewErrorInfo(
    val errorCode: Int,
    val description: String,
    val failingUrl: String,
    val isSslError: Boolean = false
)
