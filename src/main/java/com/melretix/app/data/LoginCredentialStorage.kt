/*
 * Keeps up to ten saved logins, newest first, as one JSON array in private SharedPreferences. Each
 * password is AES-GCM encrypted under a key held in the Android Keystore. Every write reads and
 * decrypts the whole list through getSavedAccounts, edits it, then re-encrypts and stores every
 * entry. The nested getSavedAccounts call runs under the same reentrant instance lock.
 */
package com.melretix.app.data

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class LoginCredentialStorage(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("melretix_login_vault", Context.MODE_PRIVATE)

    /**
     * Saves or updates a set of login credentials.
     * Password is stored AES-GCM encrypted with a key held in the Android Keystore.
     */
    @Synchronized
    fun saveCredentials(username: String, password: String, role: String = "User") {
        // Usernames are trimmed and matched case-insensitively, so "Admin " replaces an existing
        // "admin" entry; the password is stored untrimmed.
        if (username.isBlank()) return
        val accounts = getSavedAccounts().toMutableList()
        // Remove matching username
        accounts.removeAll { it.username.equals(username.trim(), ignoreCase = true) }
        // Add to top
        accounts.add(0, SavedCredential(username.trim(), password, role, System.currentTimeMillis()))
        
        // Cap size to 10 saved accounts
        val capped = accounts.take(10)
        
        // Every account is encrypted anew on each save, so even unchanged passwords get a fresh
        // IV; with eleven accounts after the add, take(10) keeps the ten newest.
        val jsonArray = JSONArray()
        for (acc in capped) {
            val obj = JSONObject()
            obj.put("username", acc.username)
            obj.put("password", encrypt(acc.password))
            obj.put("role", acc.role)
            obj.put("timestamp", acc.timestamp)
            jsonArray.put(obj)
        }
        prefs.edit().putString("saved_accounts", jsonArray.toString()).apply()
    }

    /**
     * Returns the list of saved login accounts. Decrypts passwords automatically.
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
                        password = decrypt(obj.optString("password", "")),
                        role = obj.optString("role", "User"),
                        timestamp = obj.optLong("timestamp", System.currentTimeMillis())
                    )
                )
            }
            list
        } catch (e: Exception) {
            // A malformed array or an entry without a username makes the whole list read as empty,
            // and the next save keeps only the new account.
            emptyList()
        }
    }

    /**
     * Removes an account by username
     */
    @Synchronized
    fun removeAccount(username: String) {
        // Uses the same trim and case-insensitive match as saveCredentials; even with no match,
        // every remaining password is re-encrypted and rewritten.
        val accounts = getSavedAccounts().filterNot { it.username.equals(username.trim(), ignoreCase = true) }
        val jsonArray = JSONArray()
        for (acc in accounts) {
            val obj = JSONObject()
            obj.put("username", acc.username)
            obj.put("password", encrypt(acc.password))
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
        // Clears this preferences file only; the Keystore key stays and is reused by later saves.
        prefs.edit().clear().apply()
    }

    /**
     * A new Cipher per call lets the Keystore choose a random 12-byte IV. For a 5-byte password
     * the stored bytes are 12 IV + 5 text + 16 tag = 33, which Base64 turns into 44 characters.
     */
    private fun encrypt(str: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)
        // The random IV is kept in front of the encrypted bytes
        return Base64.encodeToString(cipher.iv + cipher.doFinal(str.toByteArray()), Base64.NO_WRAP)
    }

    // Passwords saved before encryption are plain Base64 and are read as such; a value that is
    // not valid Base64 falls back to the raw value
    private fun decrypt(str: String): String {
        return try {
            val bytes = Base64.decode(str, Base64.NO_WRAP)
            try {
                val cipher = Cipher.getInstance(TRANSFORMATION)
                // Bytes 0–11 are the IV and the rest is ciphertext plus tag; input shorter than 12
                // bytes or a failed tag check throws into the plain-Base64 branch.
                cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(TAG_BITS, bytes, 0, IV_LENGTH))
                String(cipher.doFinal(bytes, IV_LENGTH, bytes.size - IV_LENGTH))
            } catch (e: Exception) {
                String(bytes)
            }
        } catch (e: Exception) {
            str
        }
    }

    // The AES key is created in the Android Keystore on first use and never leaves it; it is looked
    // up once, not for every password
    private val secretKey: SecretKey by lazy {
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        // A key from an earlier run is reused, and a new one is generated only when the alias is
        // absent, so passwords stay readable across launches.
        keyStore.getKey(KEY_ALIAS, null) as? SecretKey
            ?: KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE).run {
                init(
                    KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build()
                )
                generateKey()
            }
    }

    companion object {
        private const val KEYSTORE = "AndroidKeyStore"
        private const val KEY_ALIAS = "melretix_login_key"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        // Android Keystore's GCM IV length in bytes and tag length in bits
        private const val IV_LENGTH = 12
        private const val TAG_BITS = 128
    }
}
