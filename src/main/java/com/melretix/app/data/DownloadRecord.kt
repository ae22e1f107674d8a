/*
 * Immutable download history row, stored by DownloadHistoryStorage as one JSON object.
 */
package com.melretix.app.data

data class DownloadRecord(
    val id: Long,
    val fileName: String,
    val fileType: String,
    val fileSizeFormatted: String,
    val downloadDateFormatted: String,
    val timestamp: Long,
    val localUri: String,
    val mimeType: String,
    val isSuccessful: Boolean
)
