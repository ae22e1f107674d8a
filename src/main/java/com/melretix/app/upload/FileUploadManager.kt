package com.melretix.app.upload

import android.content.Context
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

/**
 * Bridges WebView <input type="file"> with the native Android file picker.
 *
 * - Never leaves an unanswered ValueCallback (cancels any previous pending one)
 * - Always nulls the callback after delivery so it is answered only once
 */
class FileUploadManager(private val context: Context) {

    /**
     * Non-null means a chooser request is still waiting for an answer.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var fileChooserParams: WebChromeClient.FileChooserParams? = null

    /**
     * Register the current pending file chooser callback.
     * Cancels any existing unanswered callback first.
     */
    fun setCallback(
        callback: ValueCallback<Array<Uri>>?,
        params: WebChromeClient.FileChooserParams?
    ) {
        // If there's a previous pending callback that wasn't answered, cancel it
        cancelPendingUpload()
        // By now any previous callback has been answered with null, so only one request is ever
        // pending.
        filePathCallback = callback
        fileChooserParams = params
    }

    /**
     * Whether there's an active pending callback waiting for a file.
     */
    fun hasPendingCallback(): Boolean = filePathCallback != null

    /**
     * Get the MIME accept types from the chooser params.
     */
    fun getAcceptTypes(): Array<String> {
        val types = fileChooserParams?.acceptTypes
        if (types.isNullOrEmpty()) {
            return arrayOf("*/*")
        }
        // Filter out empty/blank accept types
        val filtered = types.filter { it.isNotBlank() }
        return if (filtered.isEmpty()) arrayOf("*/*") else filtered.toTypedArray()
    }

    /**
     * Whether multiple file selection is allowed.
     */
    fun allowsMultiple(): Boolean {
        // With no params this is false, so the picker offers single selection.
        return fileChooserParams?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
    }

    /**
     * Whether capture from camera/microphone is enabled.
     */
    fun isCaptureEnabled(): Boolean {
        return fileChooserParams?.isCaptureEnabled ?: false
    }

    /**
     * Called when the user has selected file(s).
     * Delivers the result to WebView and nulls out the callback
     * so it can never be answered twice.
     */
    fun onFilesSelected(uris: Array<Uri>?) {
        // If delivery throws, the same callback is answered again with null.
        try {
            filePathCallback?.onReceiveValue(uris)
        } catch (e: Exception) {
            e.printStackTrace()
            // Ensure callback is at least cancelled so WebView doesn't hang
            filePathCallback?.onReceiveValue(null)
        } finally {
            // Clearing in finally keeps later calls from answering this callback again, even if
            // the null retry throws.
            filePathCallback = null
            fileChooserParams = null
        }
    }

    /**
     * Called when the user cancels the file picker or an error occurs.
     * Prevents the WebView from being stuck waiting for a file.
     */
    fun cancelPendingUpload() {
        // With no pending callback this only clears state, so repeated calls have no further
        // effect.
        try {
            filePathCallback?.onReceiveValue(null)
        } catch (_: Exception) {
            // Ignore — callback may have been consumed already
        } finally {
            filePathCallback = null
            fileChooserParams = null
        }
    }
}
