/*
 * One saved login, holding its password decrypted in memory.
 */
package com.melretix.app.data

data class SavedCredential(
    val username: String,
    val password: String,
    val role: String,
    val timestamp: Long
)
