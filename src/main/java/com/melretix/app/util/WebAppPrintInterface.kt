/*
 * Prints the WebView's current content when the page calls it. A null or blank title falls back to
 * a default job name. The call arrives on a WebView background thread, but
 * createPrintDocumentAdapter must run on the UI thread, so the job starts inside runOnUiThread.
 */
package com.melretix.app.util

import android.app.Activity
import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.JavascriptInterface
import android.webkit.WebView

/**
 * Exposed to the page as "AndroidPrintHost": window.print() prints the WebView through Android's
 * print framework.
 */
class WebAppPrintInterface(
    private val activity: Activity,
    private val webView: WebView
) {
    @JavascriptInterface
    fun printPage(title: String?) {
        val jobName = if (title.isNullOrBlank()) "Portal Document" else title
        activity.runOnUiThread {
            val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
            printManager.print(
                jobName,
                webView.createPrintDocumentAdapter(jobName),
                PrintAttributes.Builder().build()
            )
        }
    }
}
