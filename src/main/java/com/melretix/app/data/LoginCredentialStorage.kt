package com.melretix.app.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class LoginCredentialStorage(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("melretix_login_vault", Context.MODE_PRIVATE)

    /**
     * Saves or updates a set of login credentials.
     * Password is stored Base64-encoded.
     */
    @Synchronized
    fun saveCredentials(username: String, password: String, role: String = "User") {
        if (username.isBlank()) return
        val accounts = getSavedAccounts().toMutableList()
        // Remove matching username
        accounts.removeAll { it.username.equals(username.trim(), ignoreCase = true) }
        // Add to top
        accounts.add(0, SavedCredential(username.trim(), password, role, System.currentTimeMillis()))
        
        // Cap size to 10 saved accounts
        val filtered = accounts.take(10)
        
        val jsonArray = JSONArray()
        for (acc in filtered) {
            val obj = JSONObject()
            obj.put("username", acc.username)
            obj.put("password", encode(acc.password))
            obj.put("role", acc.role)
            obj.put("timestamp", acc.timestamp)
            jsonArray.put(obj)
        }
        prefs.edit().putString("saved_accounts", jsonArray.toString()).apply()
    }

    /**
     * Returns the list of saved login accounts. Decodes passwords automatically.
     */
    @Synchronized
    fun getSavedAccounts(): List<SavedCredential> {
        val raw = prefs.getString("saved_accounts", null) ?: return emptyList()
        return try {
            val jsonArray = JSONArray(raw)
            val list = mutableListOf<SavedCredential>()
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                list.add(
                    SavedCredential(
                        username = obj.getString("username"),
                        password = decode(obj.optString("password", "")),
                        role = obj.optString("role", "User"),
                        timestamp = obj.optLong("timestamp", System.currentTimeMillis())
                    )
                )
            }
            list
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Removes an account by username
     */
    @Synchronized
    fun removeAccount(username: String) {
        val accounts = getSavedAccounts().filterNot { it.username.equals(username.trim(), ignoreCase = true) }
        val jsonArray = JSONArray()
        for (acc in accounts) {
            val obj = JSONObject()
            obj.put("username", acc.username)
            obj.put("password", encode(acc.password))
            obj.put("role", acc.role)
            obj.put("timestamp", acc.timestamp)
            jsonArray.put(obj)
        }
        prefs.edit().putString("saved_accounts", jsonArray.toString()).apply()
    }

    /**
     * Removes all saved accounts
     */
    @Synchronized
    fun clearAll() {
        prefs.edit().clear().apply()
    }

    private fun encode(str: String): String {
        return Base64.encodeToString(str.toByteArray(), Base64.NO_WRAP)
    }

    // Falls back to the raw value if it is not valid Base64
    private fun decode(str: String): String {
        return try {
            String(Base64.decode(str, Base64.NO_WRAP))
        } catch (e: Exception) {
            str
        }
    }
}
