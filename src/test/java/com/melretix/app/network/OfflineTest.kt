/*
 * Checks how the app follows connectivity changes by editing the shadow ConnectivityManager and
 * then invoking its registered NetworkCallbacks by hand. One test follows the UI from the offline
 * screen back to a reloaded portal. The other collects NetworkConnectivityManager's state flow
 * directly and counts registered callbacks. That shows the flow registers one callback when
 * collected and removes it when collection ends. In both, the active NetworkInfo is changed before
 * callbacks fire, so any re-check of the current connection agrees with the event.
 */
package com.melretix.app.network

import android.net.ConnectivityManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melretix.app.clearFileProviderCache
import com.melretix.app.findWebView
import com.melretix.app.openPortal
import com.melretix.app.ui.MainActivity
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class OfflineTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    @After fun tearDown() = clearFileProviderCache()

    /**
     * Not-null asserted because getSystemService is nullable in Kotlin; a getter, so the activity
     * exists by the time it is read.
     */
    private val connectivity get() = compose.activity.getSystemService(ConnectivityManager::class.java)!!

    /**
     * activeNetworkInfo and setActiveNetworkInfo are deprecated platform APIs.
     */
    @Suppress("DEPRECATION")
    @Test fun losingNetworkShowsOfflineScreenUntilItReturns() {
        compose.openPortal()
        // The network and its info are captured while connected, so the same objects can be
        // restored later.
        val network = connectivity.activeNetwork!!
        val connected = connectivity.activeNetworkInfo
        val shadow = shadowOf(connectivity)

        // Info is cleared before onLost so the app's own check finds no connection.
        shadow.setActiveNetworkInfo(null)
        shadow.networkCallbacks.forEach { it.onLost(network) }
        compose.waitForIdle()
        compose.onNodeWithText("No Internet Connection").assertExists()
        // While offline, the WebView is removed from the screen altogether.
        assertNull(compose.activity.findWebView())
        // Retry with the connection still gone only toasts and stays on the offline screen.
        compose.onNodeWithText("Retry").performClick()
        assertEquals("Still offline. Please check your network.", ShadowToast.getTextOfLatestToast())

        shadow.setActiveNetworkInfo(connected)
        shadow.networkCallbacks.forEach { it.onAvailable(network) }
        compose.waitForIdle()
        compose.onNodeWithText("No Internet Connection").assertDoesNotExist()
        // On reconnection a new WebView is composed and loads the portal start URL.
        assertEquals("https://portal.example", shadowOf(compose.activity.findWebView()!!).lastLoadedUrl)
    }

    @Suppress("DEPRECATION")
    @OptIn(ExperimentalCoroutinesApi::class)
    @Test fun stateFlowStartsFromCurrentConnectionAndUnregistersWhenCollectionEnds() = runTest {
        val shadow = shadowOf(connectivity)
        val network = connectivity.activeNetwork!!
        val connected = connectivity.activeNetworkInfo
        shadow.setActiveNetworkInfo(null)
        val callbacksBefore = shadow.networkCallbacks.size
        val states = mutableListOf<NetworkState>()
        // An unconfined dispatcher starts collecting at once and appends each emission
        // synchronously, so assertions need no scheduler advance.
        val collection = launch(UnconfinedTestDispatcher(testScheduler)) {
            NetworkConnectivityManager(compose.activity).observeNetworkState().toList(states)
        }
        // The first value reflects the current, disconnected state, with type "NONE", before any
        // callback fires.
        assertEquals(listOf(NetworkState(isConnected = false, networkType = "NONE")), states)
        // Collecting added exactly one callback to those already registered by the activity.
        assertEquals(callbacksBefore + 1, shadow.networkCallbacks.size)

        shadow.setActiveNetworkInfo(connected)
        shadow.networkCallbacks.forEach { it.onAvailable(network) }
        assertTrue(states.last().isConnected)
        assertTrue(states.last().networkType != "NONE")
        // Cancelling the collecting job ends the flow, which must unregister its callback.
        collection.cancel()
        assertEquals(callbacksBefore, shadow.networkCallbacks.size)
    }
}
