/*
 * Bridges the page's login script to LoginCredentialStorage. getSavedAccountsJson returns every
 * saved account as a JSON array. The two prompt methods only show a confirmation dialog: storage
 * is written and onChanged runs only when the user taps the positive button. JavaScript interface
 * methods are called on a WebView background thread. The dialogs are therefore posted with
 * runOnUiThread, while any lookup before them runs on the calling thread.
 */
package com.melretix.app.util

import android.app.Activity
import android.app.AlertDialog
import android.webkit.JavascriptInterface
import com.melretix.app.data.LoginCredentialStorage
import org.json.JSONArray
import org.json.JSONObject

/**
 * Exposed to the page as "AndroidLoginHost": gives the login script the saved accounts and asks
 * the user before saving, updating or deleting one. onChanged runs after each change.
 */
class WebAppLoginInterface(
    private val activity: Activity,
    private val credentialStorage: LoginCredentialStorage,
    private val onChanged: () -> Unit
) {
    @JavascriptInterface
    fun getSavedAccountsJson(): String {
        // Builds entries such as {"username":"u","password":"p","role":"r"}. With no saved
        // accounts, the result is "[]".
        val jsonArray = JSONArray()
        for (acc in credentialStorage.getSavedAccounts()) {
            val obj = JSONObject()
            obj.put("username", acc.username)
            obj.put("password", acc.password)
            obj.put("role", acc.role)
            jsonArray.put(obj)
        }
        return jsonArray.toString()
    }

    @JavascriptInterface
    fun promptSaveCredentials(username: String, password: String, role: String) {
        // A blank username ends the call with no dialog.
        if (username.isBlank()) return
        // The match is case-insensitive on the trimmed name, so " User1 " finds a saved "user1".
        val existing = credentialStorage.getSavedAccounts()
            .find { it.username.equals(username.trim(), ignoreCase = true) }
        // Nothing to ask when this exact login is already saved
        if (existing != null && existing.password == password) return
        // A match with a different password turns the dialog into an update. saveCredentials still
        // receives the username as passed, not trimmed.
        val isUpdate = existing != null
        activity.runOnUiThread {
            AlertDialog.Builder(activity)
                .setTitle(if (isUpdate) "Update password?" else "Save password?")
                .setMessage("Save the password for ${username.trim()} on this device?")
                .setPositiveButton(if (isUpdate) "Update" else "Save") { _, _ ->
                    credentialStorage.saveCredentials(username, password, role)
                    onChanged()
                }
                .setNegativeButton("Not now", null)
                .show()
        }
    }

    @JavascriptInterface
    fun promptDeleteCredential(username: String) {
        // There is no lookup here, so the dialog shows even for a name that is not saved, and the
        // name goes to removeAccount as given.
        activity.runOnUiThread {
            AlertDialog.Builder(activity)
                .setTitle("Remove saved login?")
                .setMessage("The saved password for $username will be removed from this device.")
                .setPositiveButton("Remove") { _, _ ->
                    credentialStorage.removeAccount(username)
                    onChanged()
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }
}
