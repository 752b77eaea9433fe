package com.tordara.tv

import android.app.Application
import com.google.firebase.FirebaseApp
import com.tordara.tv.data.TrackingService
import com.tordara.tv.notifications.PushMessagingService

class TvApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Stores load first, so their prefs are set before any toggle or setter runs.
        FavoritesStore.init(this)
        SettingsStore.init(this)
        // Set up push notifications. Firebase starts here too where no manifest provider has run.
        FirebaseApp.initializeApp(this)
        PushMessagingService.ensureNotificationChannel(this)
        PushMessagingService.subscribeToBroadcasts()
        // Install tracking, once per app start.
        TrackingService.trackAppInstall(this)
    }
}
