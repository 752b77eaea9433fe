/*
 * Turns each incoming push message into a system notification that reopens MainActivity when
 * tapped. The title and body come from the message's notification payload, then from its data map,
 * and finally from the app name or an empty body. The two companion helpers have to run before
 * messages arrive. On Android 8 and later, the channel must exist for notifications posted to its
 * id to be shown. The topic subscription is what routes broadcast messages to this device.
 */
package com.tordara.tv.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.tordara.tv.MainActivity
import com.tordara.tv.R

/** Push notifications: one channel, one broadcast topic, each message shown as a notification. */
class PushMessagingService : FirebaseMessagingService() {

    /**
     * Example: a data-only message with title "Goal" and no body shows "Goal" with empty text. A
     * message with neither key shows the app name.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        // The notification part wins; a data-only message carries "title" and "body" keys.
        val title = message.notification?.title ?: message.data["title"] ?: getString(R.string.app_name)
        val body = message.notification?.body ?: message.data["body"].orEmpty()
        // Tapping the notification opens the app.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Posts to the channel id from resources, the same id that ensureNotificationChannel
        // creates, so the two must stay in step. The notification id is the hash of the message
        // id, so a message delivered again with the same id replaces its earlier notification.
        val notification = NotificationCompat.Builder(this, getString(R.string.push_notification_channel_id))
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(open)
            .build()
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(message.messageId.hashCode(), notification)
    }

    companion object {
        private const val TAG = "Push"
        private const val TOPIC = "broadcasts"

        /** Creates the notification channel; channels exist from Android 8. */
        fun ensureNotificationChannel(context: Context) {
            // Below API 26 there is no channel to create, and notifications are posted without
            // one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val channel = NotificationChannel(
                context.getString(R.string.push_notification_channel_id),
                context.getString(R.string.push_notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply { description = context.getString(R.string.push_notification_channel_description) }
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }

        /** Subscribes this device to the broadcast topic; a failure is only logged. */
        fun subscribeToBroadcasts() {
            // Completes asynchronously: the call returns before the subscription is confirmed.
            FirebaseMessaging.getInstance().subscribeToTopic(TOPIC).addOnCompleteListener {
                if (!it.isSuccessful) Log.w(TAG, "subscribe failed: ${it.exception?.message}")
            }
        }
    }
}
