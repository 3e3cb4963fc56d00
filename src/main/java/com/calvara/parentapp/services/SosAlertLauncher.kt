/*
 * Raises an SOS alert two ways at once: it posts a high-importance alarm notification on a
 * dedicated channel and directly starts the rescue activity. deliver builds one rescue intent and
 * wraps it in a PendingIntent. That PendingIntent serves as the notification's tap action and,
 * when allowed, as its full-screen intent. deliver then recreates the channel, posts the
 * notification and launches the activity. SOSAlertService builds its intent through
 * buildRescueIntent, and SosPermissionsHelper reads SOS_CHANNEL_ID and calls ensureChannelExists.
 */
package com.calvara.parentapp.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.calvara.parentapp.ui.screens.sos.SosRescueActivity

object SosAlertLauncher {

    /**
     * SosPermissionsHelper checks this channel's importance by this ID, so it must match the
     * channel created here.
     */
    const val SOS_CHANNEL_ID = "sos_alerts_channel_v2"
    /**
     * Used as both the notification ID and the PendingIntent request code, so a new alert replaces
     * the previous notification and updates the same PendingIntent.
     */
    private const val SOS_NOTIFICATION_ID = 1001
    private const val TAG = "SosAlertLauncher"

    fun ensureChannelExists(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        ensureSosChannel(context, nm)
    }

    fun deliver(
        context: Context,
        title: String,
        body: String,
        childId: String?,
        alertId: String?,
        latitude: String?,
        longitude: String?,
        address: String?
    ) {
        val rescueIntent = buildRescueIntent(
            context = context,
            childId = childId,
            alertId = alertId,
            latitude = latitude,
            longitude = longitude,
            address = address
        )

        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with this request
        // code, so a tap opens the latest alert's data.
        val fullScreenPendingIntent = PendingIntent.getActivity(
            context,
            SOS_NOTIFICATION_ID,
            rescueIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is ensured before posting, because on API 26+ a notification on a missing
        // channel is not shown.
        ensureSosChannel(context, nm)

        // Below API 34 there is no runtime full-screen access to check, so it counts as allowed.
        val canFullScreen = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            nm.canUseFullScreenIntent()
        } else {
            true
        }

        postSosNotification(
            context = context,
            title = title,
            body = body,
            fullScreenPendingIntent = fullScreenPendingIntent,
            canFullScreen = canFullScreen
        )

        // The activity is started directly as well as through the notification; a failure is only
        // logged.
        launchRescueActivity(context, rescueIntent)

        if (!canFullScreen) {
            Log.w(TAG, "Full-screen intent disabled; enable it in CalvaRa settings for lock-screen SOS")
        }
    }

    /**
     * NEW_TASK allows a start from a non-activity context such as a service. CLEAR_TOP clears
     * activities above an existing rescue instance. NO_USER_ACTION suppresses the user-leave hint
     * on the activity being left. Null arguments are stored as null extras.
     */
    fun buildRescueIntent(
        context: Context,
        childId: String?,
        alertId: String?,
        latitude: String?,
        longitude: String?,
        address: String?
    ): Intent {
        return Intent(context, SosRescueActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_NO_USER_ACTION or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("CHILD_ID", childId)
            putExtra("ALERT_ID", alertId)
            putExtra("LATITUDE", latitude)
            putExtra("LONGITUDE", longitude)
            putExtra("ADDRESS", address)
        }
    }

    private fun launchRescueActivity(context: Context, intent: Intent) {
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Unable to launch SOS rescue screen", e)
        }
    }

    /**
     * For an existing channel ID, Android does not override importance, sound or vibration the
     * channel already has. So the values below take full effect only when the channel is first
     * created.
     */
    private fun ensureSosChannel(context: Context, nm: NotificationManager) {
        val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        val channel = NotificationChannel(
            SOS_CHANNEL_ID,
            "Emergency SOS Alerts",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Critical alarms for SOS triggers"
            setSound(
                alarmSound,
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            setBypassDnd(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            enableVibration(true)
            // Pattern in milliseconds: wait 0, vibrate 1000, pause 500, vibrate 1000, pause 500,
            // vibrate 1500.
            vibrationPattern = longArrayOf(0, 1000, 500, 1000, 500, 1500)
            enableLights(true)
            // The ARGB literal exceeds Int.MAX_VALUE, so it is converted with toInt.
            lightColor = 0xFFFF0000.toInt()
        }
        nm.createNotificationChannel(channel)
    }

    private fun postSosNotification(
        context: Context,
        title: String,
        body: String,
        fullScreenPendingIntent: PendingIntent,
        canFullScreen: Boolean
    ) {
        val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        // Priority, sound and vibration set on the builder matter only before API 26; from then on
        // the channel's settings govern. The notification is removed after 120_000 ms, which is
        // two minutes.
        val builder = NotificationCompat.Builder(context, SOS_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setSound(alarmSound)
            .setVibrate(longArrayOf(0, 1000, 500, 1000, 500, 1500))
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(fullScreenPendingIntent)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(true)
            .setTimeoutAfter(120_000)

        if (canFullScreen) {
            // The full-screen intent is attached only when allowed; either way, the same
            // PendingIntent remains the tap action.
            builder.setFullScreenIntent(fullScreenPendingIntent, true)
        }

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed ID means each alert replaces the previous one rather than stacking.
        nm.notify(SOS_NOTIFICATION_ID, builder.build())
    }
}
