/*
 * Creates one notification manager, download history store and login store when the process
 * starts, so all screens share the same instances through the Application.
 */
package com.melretix.app

import android.app.Application
import android.content.Context
import com.melretix.app.data.DownloadHistoryStorage
import com.melretix.app.data.LoginCredentialStorage
import com.melretix.app.notification.AppNotificationManager

class MelreTixApp : Application() {
    /**
     * Set only in onCreate; reading any of these earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var notificationManager: AppNotificationManager
        private set
    lateinit var downloadHistoryStorage: DownloadHistoryStorage
        private set
    lateinit var loginCredentialStorage: LoginCredentialStorage
        private set

    override fun onCreate() {
        super.onCreate()
        notificationManager = AppNotificationManager(this)
        downloadHistoryStorage = DownloadHistoryStorage(this)
        loginCredentialStorage = LoginCredentialStorage(this)
    }
}
