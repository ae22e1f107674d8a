package com.melretix.app.network

/**
 * Whether the device has a connected network, and its type ("WIFI", "CELLULAR", ... or "NONE").
 */
data class NetworkState(
    val isConnected: Boolean,
    val networkType: String
)
