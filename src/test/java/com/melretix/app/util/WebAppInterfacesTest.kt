package com.melretix.app.util

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.util.Base64
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melretix.app.clearFileProviderCache
import com.melretix.app.openPortal
import com.melretix.app.ui.MainActivity
import org.json.JSONArray
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.spec.SecretKeySpec

/** Robolectric has no print service: this records what reaches PrintManager. */
@Implements(PrintManager::class)
class RecordingPrintManager {
    /**
     * Replaces PrintManager.print for every instance; nothing is rendered or spooled.
     */
    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
        // The adapter is kept too, so a test can inspect what would have been printed.
        printed.add(printJobName to documentAdapter)
        // No PrintJob exists, so callers receive null.
        return null
    }

    companion object {
        /**
         * Kept in the companion so tests can read it without holding the shadow instance.
         */
        val printed = mutableListOf<Pair<String, PrintDocumentAdapter?>>()
    }
}

/** Robolectric has no Android Keystore: an in-memory one under its name, for AES keys. */
object InMemoryAndroidKeyStore : Provider("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore for tests") {
    /**
     * Shared by Store and Generator, so a key made by the generator is found by alias through the
     * key store.
     */
    val savedKeys = mutableMapOf<String, Key>()
    init {
        // Registers the classes by name as JCA services, so KeyStore.getInstance and
        // KeyGenerator.getInstance for AES under this provider resolve to them.
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    /**
     * Holds only secret key entries; certificate queries answer null or false, and certificate or
     * raw-byte entries throw.
     */
    class Store : KeyStoreSpi() {
        /**
         * Loading does nothing, since keys live only in the map for the JVM's lifetime.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?) = savedKeys[alias]
        override fun engineContainsAlias(alias: String) = alias in savedKeys
        override fun engineIsKeyEntry(alias: String) = alias in savedKeys
        override fun engineDeleteEntry(alias: String) { savedKeys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(savedKeys.keys)
        override fun engineSize() = savedKeys.size
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Password and chain are ignored; the key is stored under its alias, replacing any earlier
         * one.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) { savedKeys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream, password: CharArray?) = throw UnsupportedOperationException()
    }

    /** Makes the AES key and keeps it under the spec's alias, as the Keystore does. */
    class Generator : KeyGeneratorSpi() {
        /**
         * Stays empty until initialised with a KeyGenParameterSpec.
         */
        private var alias = ""
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) {}
        /**
         * Any other parameter spec type fails the cast with ClassCastException.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { alias = (params as KeyGenParameterSpec).keystoreAlias }
        /**
         * 32 random bytes give a 256-bit AES key, saved before it is returned.
         */
        override fun engineGenerateKey() = SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES").also { savedKeys[alias] = it }
    }
}

/**
 * Installs the recording shadow in place of the real PrintManager for every test in the class.
 */
@Config(shadows = [RecordingPrintManager::class])
@RunWith(AndroidJUnit4::class)
class WebAppInterfacesTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Added at the lowest priority; it is requested by the AndroidKeyStore name, so lookups by
     * that name reach it.
     */
    @Before fun installKeyStore() { Security.addProvider(InMemoryAndroidKeyStore) }
    @After fun tearDown() {
        clearFileProviderCache()
        // Removed by name so other test classes do not see the in-memory store.
        Security.removeProvider("AndroidKeyStore")
    }

    @Test fun printPagePrintsWebViewUnderTitle() {
        val (_, shadow) = compose.openPortal()
        (shadow.getJavascriptInterface("AndroidPrintHost") as WebAppPrintInterface).printPage("Invoice 42")
        // Idling lets any print work posted to the main looper reach PrintManager before the
        // check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Invoice 42", RecordingPrintManager.printed.single().first)
    }

    @Test fun savedLoginsAreOfferedSavedUpdatedAndDeleted() {
        val (_, shadow) = compose.openPortal()
        val login = shadow.getJavascriptInterface("AndroidLoginHost") as WebAppLoginInterface
        // Checks the latest dialog's title before clicking, so each step proves which prompt the
        // bridge chose.
        fun answer(expectedTitle: String, button: Int) {
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            assertEquals(expectedTitle, shadowOf(dialog).title)
            dialog.getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Turns the bridge's JSON into [username, password, role] triples in list order.
        fun accounts() = JSONArray(login.getSavedAccountsJson()).let { a ->
            (0 until a.length()).map { a.getJSONObject(it).run { listOf(getString("username"), getString("password"), getString("role")) } }
        }

        fun base64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)
        val prefs = compose.activity.getSharedPreferences("melretix_login_vault", Context.MODE_PRIVATE)
        // A password saved before encryption, as plain Base64, is still read
        prefs.edit().putString("saved_accounts", """[{"username":"carol","password":"${base64("pw")}"}]""").commit()
        // An entry with no role is read with role "User", and its Base64 password is decoded.
        assertEquals(listOf(listOf("carol", "pw", "User")), accounts())
        prefs.edit().clear().commit()

        login.promptSaveCredentials("alice", "secret-1", "Agent")
        // Declining saves nothing.
        answer("Save password?", DialogInterface.BUTTON_NEGATIVE)
        assertEquals(emptyList<Any>(), accounts())
        login.promptSaveCredentials("alice", "secret-1", "Agent")
        answer("Save password?", DialogInterface.BUTTON_POSITIVE)
        login.promptSaveCredentials("bob", "secret-2", "Admin")
        answer("Save password?", DialogInterface.BUTTON_POSITIVE)
        // The newest login is listed first.
        assertEquals(listOf(listOf("bob", "secret-2", "Admin"), listOf("alice", "secret-1", "Agent")), accounts())
        // Each accepted save reloads the page once; the declined prompt did not.
        assertEquals(2, shadow.reloadInvocations)
        val stored = prefs.all.toString()
        // Neither the plain nor the Base64 form of a saved password appears anywhere in the stored
        // preferences.
        assertFalse(stored.contains("secret-1") || stored.contains(base64("secret-1")))

        // Usernames match regardless of case, so this asks to update. The entry takes the new
        // spelling and password and moves to the front.
        login.promptSaveCredentials("ALICE", "secret-3", "Agent")
        answer("Update password?", DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(listOf("ALICE", "secret-3", "Agent"), listOf("bob", "secret-2", "Admin")), accounts())

        login.promptDeleteCredential("bob")
        answer("Remove saved login?", DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("ALICE"), accounts().map { it[0] })
        // Four reloads: two saves, one update and one removal.
        assertEquals(4, shadow.reloadInvocations)

        // A blank username, or a login equal to a saved one apart from case, shows no dialog and
        // changes nothing.
        val dialogs = ShadowAlertDialog.getShownDialogs().size
        login.promptSaveCredentials("  ", "x", "User")
        login.promptSaveCredentials("alice", "secret-3", "Agent")
        assertEquals(dialogs, ShadowAlertDialog.getShownDialogs().size)
        assertEquals(1, accounts().size)
    }
}
