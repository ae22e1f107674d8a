package com.melretix.app.util

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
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

/** Robolectric has no print service: this records what reaches PrintManager. */
@Implements(PrintManager::class)
class RecordingPrintManager {
    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
        printed.add(printJobName to documentAdapter)
        return null
    }

    companion object {
        val printed = mutableListOf<Pair<String, PrintDocumentAdapter?>>()
    }
}

@Config(shadows = [RecordingPrintManager::class])
@RunWith(AndroidJUnit4::class)
class WebAppInterfacesTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    @After fun tearDown() = clearFileProviderCache()

    @Test fun printPagePrintsWebViewUnderTitle() {
        val (_, shadow) = compose.openPortal()
        (shadow.getJavascriptInterface("AndroidPrintHost") as WebAppPrintInterface).printPage("Invoice 42")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Invoice 42", RecordingPrintManager.printed.single().first)
    }

    @Test fun savedLoginsAreOfferedSavedUpdatedAndDeleted() {
        val (_, shadow) = compose.openPortal()
        val login = shadow.getJavascriptInterface("AndroidLoginHost") as WebAppLoginInterface
        fun answer(expectedTitle: String, button: Int) {
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            assertEquals(expectedTitle, shadowOf(dialog).title)
            dialog.getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        fun accounts() = JSONArray(login.getSavedAccountsJson()).let { a ->
            (0 until a.length()).map { a.getJSONObject(it).run { listOf(getString("username"), getString("password"), getString("role")) } }
        }

        login.promptSaveCredentials("alice", "secret-1", "Agent")
        answer("Save password?", DialogInterface.BUTTON_NEGATIVE)
        assertEquals(emptyList<Any>(), accounts())
        login.promptSaveCredentials("alice", "secret-1", "Agent")
        answer("Save password?", DialogInterface.BUTTON_POSITIVE)
        login.promptSaveCredentials("bob", "secret-2", "Admin")
        answer("Save password?", DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(listOf("bob", "secret-2", "Admin"), listOf("alice", "secret-1", "Agent")), accounts())
        assertEquals(2, shadow.reloadInvocations)
        val stored = compose.activity.getSharedPreferences("melretix_login_vault", Context.MODE_PRIVATE).all.toString()
        assertFalse(stored.contains("secret-1"))

        login.promptSaveCredentials("ALICE", "secret-3", "Agent")
        answer("Update password?", DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(listOf("ALICE", "secret-3", "Agent"), listOf("bob", "secret-2", "Admin")), accounts())

        login.promptDeleteCredential("bob")
        answer("Remove saved login?", DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("ALICE"), accounts().map { it[0] })
        assertEquals(4, shadow.reloadInvocations)

        val dialogs = ShadowAlertDialog.getShownDialogs().size
        login.promptSaveCredentials("  ", "x", "User")
        login.promptSaveCredentials("alice", "secret-3", "Agent")
        assertEquals(dialogs, ShadowAlertDialog.getShownDialogs().size)
        assertEquals(1, accounts().size)
    }
}
