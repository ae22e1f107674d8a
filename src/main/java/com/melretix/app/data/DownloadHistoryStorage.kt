/*
 * Keeps a newest-first history of at most 100 download records as one JSON array string in private
 * SharedPreferences. saveRecord reads the whole list through getAllRecords, swaps in the new
 * record, trims the list and rewrites the array. The methods are synchronized on the instance, so
 * one caller's read-modify-write cannot interleave with another's on the same object.
 */
package com.melretix.app.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class DownloadHistoryStorage(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("download_history_prefs", Context.MODE_PRIVATE)

    @Synchronized
    fun saveRecord(record: DownloadRecord) {
        val allRecords = getAllRecords().toMutableList()
        // Remove identical id if already present
        allRecords.removeAll { it.id == record.id }
        // Example: with 100 records stored and a new id, the list grows to 101 and subList keeps
        // the first 100, dropping the oldest. A repeated id first loses its old copy, so the size
        // stays 100 and that record moves to the top.
        allRecords.add(0, record) // prepend newest top
        
        // Cap size to 100 recent entries
        val capped = if (allRecords.size > 100) allRecords.subList(0, 100) else allRecords

        // The keys written here must match those getAllRecords reads; a single missing key makes
        // parsing fail for the whole list.
        val jsonArray = JSONArray()
        for (rec in capped) {
            val obj = JSONObject()
            obj.put("id", rec.id)
            obj.put("fileName", rec.fileName)
            obj.put("fileType", rec.fileType)
            obj.put("fileSizeFormatted", rec.fileSizeFormatted)
            obj.put("downloadDateFormatted", rec.downloadDateFormatted)
            obj.put("timestamp", rec.timestamp)
            obj.put("localUri", rec.localUri)
            obj.put("mimeType", rec.mimeType)
            obj.put("isSuccessful", rec.isSuccessful)
            jsonArray.put(obj)
        }
        prefs.edit().putString("history_records", jsonArray.toString()).apply()
    }

    @Synchronized
    fun getAllRecords(): List<DownloadRecord> {
        val raw = prefs.getString("history_records", null) ?: return emptyList()
        return try {
            val jsonArray = JSONArray(raw)
            val list = mutableListOf<DownloadRecord>()
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                list.add(
                    DownloadRecord(
                        id = obj.getLong("id"),
                        fileName = obj.getString("fileName"),
                        fileType = obj.getString("fileType"),
                        fileSizeFormatted = obj.getString("fileSizeFormatted"),
                        downloadDateFormatted = obj.getString("downloadDateFormatted"),
                        timestamp = obj.getLong("timestamp"),
                        localUri = obj.getString("localUri"),
                        mimeType = obj.getString("mimeType"),
                        isSuccessful = obj.getBoolean("isSuccessful")
                    )
                )
            }
            list
        } catch (e: Exception) {
            // Malformed JSON or any missing field empties the whole history, and the next
            // saveRecord then writes back only the new record.
            emptyList()
        }
    }

    @Synchronized
    fun clearHistory() {
        prefs.edit().remove("history_records").apply()
    }
}
