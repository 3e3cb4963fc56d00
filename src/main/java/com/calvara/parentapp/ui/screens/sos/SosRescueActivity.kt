/*
 * Shows SosRescueScreen for one alert on top of the lock screen and wakes the device. onCreate
 * applies lock-screen and wake behaviour according to API level, starts the alarm, then reads the
 * alert details from intent extras. It passes those details to the screen along with a dismiss
 * callback. playAlarm and stopAlarm share the alarmPlayer field, and stopAlarm runs on both
 * dismiss and destroy.
 */
package com.calvara.parentapp.ui.screens.sos

import android.app.KeyguardManager
import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.calvara.parentapp.ui.theme.ParentAppTheme

/**
 * Full-screen SOS alarm. The sound loops until onDismiss or onDestroy.
 */
class SosRescueActivity : ComponentActivity() {

    private var alarmPlayer: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Turn screen on and show over lockscreen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // From API 27 the activity-level methods are used. Older versions rely on the
            // equivalent window flags in the else branch.
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            // The callback is null, so the outcome of the keyguard dismissal request is not
            // observed.
            keyguardManager.requestDismissKeyguard(this, null)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
            )
        }

        // Keep screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Play default alarm sound
        playAlarm()

        // Missing extras become empty strings. Coordinates arrive as strings: "12.5" parses to
        // 12.5, while a missing or unparsable value such as "abc" gives 0.0.
        val childId = intent.getStringExtra("CHILD_ID") ?: ""
        val alertId = intent.getStringExtra("ALERT_ID") ?: ""
        val latitude = intent.getStringExtra("LATITUDE")?.toDoubleOrNull() ?: 0.0
        val longitude = intent.getStringExtra("LONGITUDE")?.toDoubleOrNull() ?: 0.0
        val address = intent.getStringExtra("ADDRESS") ?: ""

        // onDismiss stops the sound before finish(), so the alarm ends even before onDestroy runs.
        setContent {
            ParentAppTheme {
                SosRescueScreen(
                    childId = childId,
                    alertId = alertId,
                    latitude = latitude,
                    longitude = longitude,
                    address = address,
                    onDismiss = {
                        stopAlarm()
                        finish()
                    }
                )
            }
        }
    }

    private fun playAlarm() {
        try {
            // Uses the system's default alarm sound URI.
            val alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            // Stored before setup, so stopAlarm releases it even when a step below throws.
            MediaPlayer().also { alarmPlayer = it }.apply {
                setDataSource(applicationContext, alarmUri)
                // USAGE_ALARM routes playback through the alarm audio stream rather than the media
                // stream.
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                isLooping = true
                // prepare() is synchronous. Any failure here is caught and printed, leaving the
                // screen shown without sound.
                prepare()
                start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * This runs from both onDismiss and onDestroy. Nulling alarmPlayer makes the second call do
     * nothing.
     */
    private fun stopAlarm() {
        alarmPlayer?.apply {
            // stop() is only called on a player that is playing. A player whose setup failed is
            // simply released.
            if (isPlaying) {
                stop()
            }
            release()
        }
        alarmPlayer = null
    }

    override fun onDestroy() {
        super.onDestroy()
        stopAlarm()
    }
}
