/*
 * Exercises the file chooser and geolocation prompts raised through the portal's WebChromeClient.
 * The requestFiles helper opens a file request whose answers list records every value handed back
 * to the page. Taps on the in-app sheet start activities whose results are fed back through the
 * shadow activity's receiveResult. Camera and location paths pass through runtime permission
 * requests, answered with answerPermissionRequest or avoided by granting the permission on the
 * application shadow beforehand. Every request must be answered exactly once, which is why answers
 * is compared with a one-element list.
 */
package com.melretix.app.ui

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.provider.MediaStore
import android.webkit.GeolocationPermissions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melretix.app.answerPermissionRequest
import com.melretix.app.clearFileProviderCache
import com.melretix.app.openPortal
import com.melretix.app.requestFiles
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@Suppress("DEPRECATION") // getParcelableExtra(String)
@RunWith(AndroidJUnit4::class)
class AttachmentAndLocationTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    @After fun tearDown() = clearFileProviderCache()

    /**
     * A getter so the shadow wraps the activity the rule has launched.
     */
    private val activityShadow get() = shadowOf(compose.activity)

    /**
     * Idling before the click lets the sheet compose; idling after lets the click's effects
     * settle.
     */
    private fun tap(text: String) {
        compose.waitForIdle()
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }

    /**
     * Checks which permissions the app asked for (the helper returns them while answering), then
     * idles so the app's reaction is composed.
     */
    private fun answerPermissionRequest(expected: Array<String>, result: Int) {
        assertArrayEquals(expected, compose.activity.answerPermissionRequest(result))
        compose.waitForIdle()
    }

    @Test fun browseFilesOpensPickerAndHandsPickedFilesToPage() {
        val (webView, shadow) = compose.openPortal()
        val a = Uri.parse("content://docs/a.pdf")
        val b = Uri.parse("content://docs/b.jpg")

        val several = shadow.requestFiles(webView, arrayOf("application/pdf, text/csv", "", "image/*"), multiple = true)
        tap("Browse Files / Documents")
        // The started activity is a chooser; the actual ACTION_GET_CONTENT picker rides inside it
        // as EXTRA_INTENT.
        var chooser = activityShadow.nextStartedActivityForResult.intent
        var picker = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertEquals("*/*", picker.type)
        assertArrayEquals(arrayOf("application/pdf", "text/csv", "image/*"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertEquals(true, picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // Several picks return as ClipData items; the page must receive them in item order.
        val picked = Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } }
        activityShadow.receiveResult(chooser, Activity.RESULT_OK, picked)
        assertEquals(listOf(listOf(a, b)), several.answers)

        // Without the multiple flag, one accept type becomes the picker's own type, with no MIME
        // list and multi-select off.
        val one = shadow.requestFiles(webView, arrayOf("application/pdf"))
        tap("Browse Files / Documents")
        chooser = activityShadow.nextStartedActivityForResult.intent
        picker = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", picker.type)
        assertNull(picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertFalse(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))
        // A single pick arrives as the result's data URI rather than ClipData.
        activityShadow.receiveResult(chooser, Activity.RESULT_OK, Intent().setData(a))
        assertEquals(listOf(listOf(a)), one.answers)
    }

    @Test fun cancelledOrEmptyPicksAnswerPageWithNullOnce() {
        val (webView, shadow) = compose.openPortal()
        // Opening a second request while one is pending answers the first with null, so the page
        // callback is never left dangling.
        val replaced = shadow.requestFiles(webView)
        val cancelled = shadow.requestFiles(webView)
        assertEquals(listOf(null), replaced.answers)
        // Cancelling the sheet answers the pending request with null.
        tap("Cancel")
        assertEquals(listOf(null), cancelled.answers)

        // An OK result carrying no URI and a cancelled result both answer null exactly once.
        for (result in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
            val empty = shadow.requestFiles(webView)
            tap("Browse Files / Documents")
            activityShadow.receiveResult(activityShadow.nextStartedActivityForResult.intent, result, Intent())
            assertEquals(listOf(null), empty.answers)
        }
    }

    @Test fun takePictureCapturesIntoCacheAndHandsPhotoToPage() {
        // The camera permission is granted beforehand, so tapping opens the camera without a
        // permission request.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        val (webView, shadow) = compose.openPortal()
        val request = shadow.requestFiles(webView)
        tap("Take Picture")
        val capture = activityShadow.nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // The capture target is a FileProvider URI under the app's authority, backed by a file in
        // the cache.
        val photo = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.melretix.app.fileprovider", photo.authority)
        // The test acts as the camera by writing bytes into the only file in camera_photos, the
        // file behind the output URI.
        File(compose.activity.cacheDir, "camera_photos").listFiles()!!.single().writeBytes(byteArrayOf(1, 2, 3))
        // The capture returns no data intent; the page is given the URI that was passed in
        // EXTRA_OUTPUT.
        activityShadow.receiveResult(capture, Activity.RESULT_OK, null)
        assertEquals(listOf(listOf(photo)), request.answers)
    }

    @Test fun cameraRefusedOrCaptureCancelledAnswersNull() {
        val (webView, shadow) = compose.openPortal()
        val refused = shadow.requestFiles(webView)
        tap("Take Picture")
        // Refusing the camera answers the page with null and explains why in a toast.
        answerPermissionRequest(arrayOf(Manifest.permission.CAMERA), PERMISSION_DENIED)
        assertEquals(listOf(null), refused.answers)
        assertEquals("Camera permission is required to take photos", ShadowToast.getTextOfLatestToast())

        // Granted at the prompt, the camera opens at once; backing out of it leaves no empty photo
        val cancelled = shadow.requestFiles(webView)
        tap("Take Picture")
        // Granting on the application before answering keeps later permission checks consistent
        // with the granted result.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        answerPermissionRequest(arrayOf(Manifest.permission.CAMERA), PERMISSION_GRANTED)
        val capture = activityShadow.nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        activityShadow.receiveResult(capture, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null), cancelled.answers)
        // A cancelled capture leaves no file behind in camera_photos.
        assertEquals(0, File(compose.activity.cacheDir, "camera_photos").listFiles()!!.size)
    }

    @Test fun locationRequestIsGuidedThenGrantedOrDenied() {
        val (webView, shadow) = compose.openPortal()
        // Each entry is the (allow, retain) pair the page's callback received.
        val answers = mutableListOf<Pair<Boolean, Boolean>>()
        val callback = GeolocationPermissions.Callback { _, allow, retain -> answers.add(allow to retain) }
        val locationPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Every prompt is raised for the portal origin with the same callback, so answers
        // accumulate in order.
        val prompt = { shadow.webChromeClient.onGeolocationPermissionsShowPrompt("https://portal.example", callback) }

        prompt()
        // "Not Now" answers deny without asking the system for permission.
        tap("Not Now")
        assertEquals(listOf(false to false), answers)

        prompt()
        tap("Continue")
        // "Continue" asks for both fine and coarse location; denial answers deny-and-forget and
        // toasts.
        answerPermissionRequest(locationPermissions, PERMISSION_DENIED)
        assertEquals(false to false, answers.last())
        assertEquals("Location permission denied", ShadowToast.getTextOfLatestToast())

        // With both permissions already held, the explanation dialog still appears, but "Continue"
        // answers allow-and-retain at once.
        shadowOf(compose.activity.application).grantPermissions(*locationPermissions)
        prompt()
        compose.onNodeWithText("Location Access").assertExists()
        tap("Continue")
        assertEquals(listOf(false to false, false to false, true to true), answers)
        assertEquals("Location access granted", ShadowToast.getTextOfLatestToast())
    }
}
