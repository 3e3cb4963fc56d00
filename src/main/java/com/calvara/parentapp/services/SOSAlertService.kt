/*
 * A foreground service that watches one child's live_location node in Firebase Realtime Database
 * and opens the SOS rescue screen when that location reports SOS. onStartCommand reads the child
 * ID from the intent, goes foreground with a low-priority ongoing notification, and attaches a
 * listener to that node; onDestroy detaches it. isAlarmActive limits launches to one per SOS
 * episode: it is set on the first SOS snapshot and cleared only by a snapshot with isSOS false.
 */
package com.calvara.parentapp.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.calvara.parentapp.data.model.LocationData

class SOSAlertService : Service() {

    /**
     * The channel for the persistent background notification, separate from SosAlertLauncher's
     * alert channel.
     */
    private val CHANNEL_ID = "CalvaRaSOSChannel"
    private val database = FirebaseDatabase.getInstance()
    private var sosListener: ValueEventListener? = null
    private var sosRef: DatabaseReference? = null
    /**
     * True from a rescue-screen launch until a snapshot reports isSOS false, so repeated updates
     * while SOS stays on do not relaunch the screen.
     */
    private var isAlarmActive = false
    private var childId: String? = null

    override fun onCreate() {
        super.onCreate()
        // onCreate runs before onStartCommand, so the channel exists before the notification is
        // posted on it.
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // When the system restarts the sticky service with a null intent, childId becomes null and
        // no listener is attached, though the service still goes foreground.
        childId = intent?.getStringExtra("CHILD_ID")
        val notification = buildPersistentNotification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // From API 34 a foreground service type must be given; both branches use notification
            // ID 1.
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(1, notification)
        }

        childId?.let { setupSOSListener(it) }
        return START_STICKY
    }

    private fun setupSOSListener(id: String) {
        val myRef = database.getReference("live_location").child(id)
        // Drops the previous listener from the node it was added to before adding a new one, so a
        // repeated start, for this child or another, leaves only this child's listener.
        sosListener?.let { sosRef?.removeEventListener(it) }
        sosRef = myRef

        sosListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A missing node yields null, which matches neither branch below, so isAlarmActive
                // keeps its value.
                val location = snapshot.getValue(LocationData::class.java)
                // Example: snapshots with isSOS true, true, false, true launch the rescue screen
                // twice, on the first and on the fourth.
                if (location?.isSOS == true && !isAlarmActive) {
                    isAlarmActive = true
                    launchEmergencyActivity(id, location.latitude, location.longitude)
                } else if (location?.isSOS == false) {
                    isAlarmActive = false
                }
            }
            // Errors are only logged.
            override fun onCancelled(error: DatabaseError) {
                Log.e("SOSAlertService", "Database error: ${error.message}")
            }
        }
        // sosListener was assigned just above.
        myRef.addValueEventListener(sosListener!!)
    }

    private fun launchEmergencyActivity(childId: String, latitude: Double, longitude: Double) {
        // The alert ID is built from the current time, so each launch gets a distinct ID. The
        // coordinates are passed as strings, and the address is empty because only coordinates are
        // read here.
        val intent = SosAlertLauncher.buildRescueIntent(
            context = this,
            childId = childId,
            alertId = "rtdb_${System.currentTimeMillis()}",
            latitude = latitude.toString(),
            longitude = longitude.toString(),
            address = ""
        )
        // Starting an activity from a service context relies on the FLAG_ACTIVITY_NEW_TASK set in
        // buildRescueIntent.
        startActivity(intent)
    }

    private fun buildPersistentNotification(): Notification {
        val notificationIntent = Intent(this, com.calvara.parentapp.MainActivity::class.java)
        // Tapping the notification opens MainActivity; request code 0, immutable.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            notificationIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("CalvaRa Active")
            .setContentText("Protecting your family in the background")
            .setSmallIcon(com.calvara.parentapp.R.mipmap.ic_launcher_round)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()
    }

    private fun createNotificationChannel() {
        // IMPORTANCE_LOW keeps the ongoing notification silent.
        val serviceChannel = NotificationChannel(
            CHANNEL_ID,
            "CalvaRa Background Protection",
            NotificationManager.IMPORTANCE_LOW
        )
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(serviceChannel)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the listener from the node it was added to, so no callbacks arrive after the
        // service is gone.
        sosListener?.let { sosRef?.removeEventListener(it) }
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
