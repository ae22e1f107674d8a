/*
 * Turns ConnectivityManager's default-network callbacks into a Flow of NetworkState. The flow
 * starts with a snapshot from the synchronous checks isCurrentlyConnected and
 * getCurrentNetworkType, then emits on each availability or loss. The callback is registered when
 * collection starts and unregistered through awaitClose when it ends. distinctUntilChanged drops
 * repeats, such as a second onAvailable that reports the same type.
 */
package com.melretix.app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Reports the default network's state, now and as it changes.
 */
class NetworkConnectivityManager(context: Context) {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    // One flow for every caller, so a recomposition that asks again does not register again.
    private val networkStateFlow: Flow<NetworkState> = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The type is read from the active network, not from the network argument.
                trySend(NetworkState(isConnected = true, networkType = getCurrentNetworkType()))
            }

            override fun onLost(network: Network) {
                trySend(NetworkState(isConnected = false, networkType = "NONE"))
            }
        }
        // The current state is sent before registering, so a collector has a value even if no
        // callback ever fires.
        trySend(NetworkState(isCurrentlyConnected(), getCurrentNetworkType()))
        connectivityManager.registerDefaultNetworkCallback(callback)
        // Suspends the producer until the collector cancels, then unregisters the callback.
        awaitClose { connectivityManager.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()

    fun observeNetworkState(): Flow<NetworkState> = networkStateFlow

    @Suppress("DEPRECATION")
    fun isCurrentlyConnected(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true

    /**
     * Checks Wi-Fi before cellular and Ethernet, so a network that reports both Wi-Fi and cellular
     * is labelled WIFI. With no connection, no active network or no capabilities, the result is
     * NONE. Any other transport gives OTHER.
     */
    fun getCurrentNetworkType(): String {
        if (!isCurrentlyConnected()) return "NONE"
        val capabilities = connectivityManager.activeNetwork
            ?.let { connectivityManager.getNetworkCapabilities(it) } ?: return "NONE"
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
            else -> "OTHER"
        }
    }
}
