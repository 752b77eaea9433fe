package com.tordara.tv

import android.app.Application
import com.tordara.tv.notifications.PushMessagingService

class TvApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Stores load first, so their prefs are set before any toggle or setter runs.
        FavoritesStore.init(this)
        SettingsStore.init(this)
        // Set up push notifications.
        PushMessagingService.ensureNotificationChannel(this)
        PushMessagingService.subscribeToBroadcasts()
    }
}
