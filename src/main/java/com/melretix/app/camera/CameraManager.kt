/*
 * Gives a camera app a file to write one photo into. createImageUri makes an empty JPEG in a cache
 * subfolder, remembers its path in currentPhotoPath and returns a FileProvider content URI for it.
 * After the capture, getCurrentPhotoUri returns that URI only if the file now holds bytes.
 * clearCurrentPhoto deletes the file only if it stayed empty, and forgets the path either way.
 */
package com.melretix.app.camera

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CameraManager(private val context: Context) {
    
    /**
     * Holds one pending photo per instance; a new createImageUri call replaces the path without
     * deleting the previous file.
     */
    private var currentPhotoPath: String? = null

    /**
     * Creates a temporary JPEG file in the app cache and returns its content URI via FileProvider.
     * Returns null if the file could not be created.
     */
    fun createImageUri(): Uri? {
        return try {
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val storageDir = File(context.cacheDir, "camera_photos")
            if (!storageDir.exists()) {
                storageDir.mkdirs()
            }
            // createTempFile adds random characters after the prefix, so two calls within the same
            // second still get different names.
            val imageFile = File.createTempFile(
                "SURYA_CAPTURE_${timeStamp}_",
                ".jpg",
                storageDir
            )
            currentPhotoPath = imageFile.absolutePath
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                imageFile
            )
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Returns a FileProvider content URI for the current photo, or null if it is missing or empty.
     */
    fun getCurrentPhotoUri(): Uri? {
        val path = currentPhotoPath ?: return null
        val file = File(path)
        return if (file.exists() && file.length() > 0) {
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )
        } else {
            null
        }
    }

    /**
     * Deletes the current photo file if it is empty and forgets its path.
     */
    fun clearCurrentPhoto() {
        currentPhotoPath?.let { path ->
            val file = File(path)
            if (file.exists() && file.length() == 0L) {
                file.delete()
            }
        }
        currentPhotoPath = null
    }
}
