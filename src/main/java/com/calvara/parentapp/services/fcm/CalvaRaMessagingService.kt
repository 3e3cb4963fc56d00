/*
 * Handles Firebase Cloud Messaging events. It registers refreshed device tokens for the signed-in
 * user and turns incoming messages into on-device alerts. onMessageReceived merges the data and
 * notification payloads into a title, body and identifiers. It then sends messages of type
 * SOS_ALERT to SosAlertLauncher and all others to sendNotification. sendNotification builds a tap
 * intent that keeps the back stack, makes sure the high-importance channel exists, and posts the
 * notification. The only state kept across calls is one UserRepository, used for token
 * registration.
 */
package com.calvara.parentapp.services.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.calvara.parentapp.MainActivity
import com.calvara.parentapp.data.repository.UserRepository
import com.calvara.parentapp.services.SosAlertLauncher

class CalvaRaMessagingService : FirebaseMessagingService() {
    
    private val userRepository = UserRepository()

    companion object {
        private const val TAG = "CalvaRaMessaging"
        private const val CHANNEL_ID = "safety_alerts_channel"
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token received")
        // Register the new token under the currently logged-in user
        val currentUserId = FirebaseAuth.getInstance().currentUser?.uid
        // With no signed-in user the token is dropped, because this class does not store it for a
        // later attempt.
        if (currentUserId != null) {
            userRepository.addFcmToken(currentUserId, token)
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: ${remoteMessage.from}")
        
        // These defaults survive only when neither payload supplies a title or body.
        var title = "Safety Alert"
        var body = "Geofence update received."
        // Stay null when the data payload is empty, so SOS_ALERT handling receives nulls for every
        // identifier.
        var zoneId: String? = null
        var childId: String? = null
        var type: String? = null
        var alertId: String? = null
        var latitude: String? = null
        var longitude: String? = null
        var address: String? = null

        // Read the data payload first; a notification payload's title and body take precedence
        if (remoteMessage.data.isNotEmpty()) {
            type = remoteMessage.data["type"]
            zoneId = remoteMessage.data["zoneId"]
            childId = remoteMessage.data["childId"]
            alertId = remoteMessage.data["alertId"]
            latitude = remoteMessage.data["latitude"]
            longitude = remoteMessage.data["longitude"]
            address = remoteMessage.data["address"]
            body = remoteMessage.data["body"] ?: body
            title = remoteMessage.data["title"] ?: title
        }

        remoteMessage.notification?.let {
            title = it.title ?: title
            body = it.body ?: body
        }
        
        // Exact, case-sensitive match. A missing type, including a notification-only message,
        // falls through to the geofence notification.
        if (type == "SOS_ALERT") {
            SosAlertLauncher.deliver(
                this,
                title,
                body,
                childId,
                alertId,
                latitude,
                longitude,
                address
            )
        } else {
            sendNotification(title, body, childId, zoneId)
        }
    }

    private fun sendNotification(title: String, messageBody: String, childId: String?, zoneId: String?) {
        // SINGLE_TOP lets a MainActivity already on top receive these extras through onNewIntent
        // instead of stacking a new copy. The ids are attached only when present.
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("SCREEN", "LIVE_TRACKING")
            childId?.let { putExtra("CHILD_ID", it) }
            zoneId?.let { putExtra("ZONE_ID", it) }
        }
        
        val stackBuilder = TaskStackBuilder.create(this)
        // Adds the parent activities declared in the manifest, so Back from the opened screen
        // moves up inside the app.
        stackBuilder.addNextIntentWithParentStack(intent)
        
        // A time-based request code gives each notification its own PendingIntent, so
        // UPDATE_CURRENT does not overwrite the extras of earlier ones. toInt keeps only the low
        // 32 bits, so the code may be negative.
        val pendingIntent = stackBuilder.getPendingIntent(
            System.currentTimeMillis().toInt(),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        
        // setPriority matters only below Android 8; from then on the channel's importance decides
        // how the alert is shown.
        val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(title)
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Creating a channel that already exists changes nothing important. Calling this on every
        // message is therefore harmless and keeps any importance the user set.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Safety Alerts",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "High-priority alerts for geofence breaches"
        }
        notificationManager.createNotificationChannel(channel)

        // Only post the notification when a pending intent could be created
        if (pendingIntent != null) {
            // The ID is the truncated current time, so each alert is posted separately instead of
            // replacing the previous one.
            notificationManager.notify(System.currentTimeMillis().toInt(), notificationBuilder.build())
        }
    }
}
