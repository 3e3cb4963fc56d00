/*
 * Runs three SOS flows end to end under Robolectric against in-memory Firebase, which
 * CleanFirebase empties before each test: a push message arriving at the messaging service, the
 * parent working the rescue screen, and the watch service reacting to a child's live location.
 * Each test seeds Firestore or the realtime database, triggers the flow, then checks started
 * activities, posted notifications and stored values. nextStarted pops launched intents one at a
 * time, and doc turns a slash path into a Firestore reference.
 */
package com.calvara.parentapp

import android.app.Application
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calvara.parentapp.services.SOSAlertService
import com.calvara.parentapp.services.SosAlertLauncher
import com.calvara.parentapp.services.fcm.CalvaRaMessagingService
import com.calvara.parentapp.ui.screens.sos.SosRescueActivity
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Jobs 13–15: push messages, the SOS rescue screen and the SOS watch service. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SosJourneyTest {
    /**
     * Resets auth, Firestore and the realtime database and initializes the default app before each
     * test, so no data carries over between tests.
     */
    @get:Rule val clean = CleanFirebase()
    /**
     * An empty rule launches no activity; the rescue test starts its own through ActivityScenario
     * and this rule only finds and clicks nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db = FirebaseFirestore.getInstance()
    /**
     * Robolectric removes the intent it returns, so each call yields the next launch in order, or
     * null once none are left.
     */
    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity
    private fun doc(path: String) = path.split('/').chunked(2).drop(1)
        .fold(db.collection(path.substringBefore('/')).document(path.split('/')[1])) { d, (c, id) -> d.collection(c).document(id) }
    /**
     * Reads .result straight away, so the get() Task must already be complete.
     */
    private fun status(path: String) = doc(path).get().result.getString("status")

    @Test fun pushMessagesRaiseSosOrSafetyAlertAndStoreTheToken() {
        val parent = signedInParent()
        val service = Robolectric.setupService(CalvaRaMessagingService::class.java)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))

        // An SOS_ALERT data message must both post a notification and open the rescue screen at
        // once.
        service.onMessageReceived(RemoteMessage.Builder("x").setData(mapOf("type" to "SOS_ALERT", "title" to "SOS: Sam",
            "childId" to "child1", "alertId" to "a1", "latitude" to "51.5", "longitude" to "-0.12", "address" to "Main St")).build())
        val sos = nm.allNotifications.single()
        assertEquals(SosAlertLauncher.SOS_CHANNEL_ID, sos.channelId)
        assertEquals("SOS: Sam", shadowOf(sos).contentTitle)
        // The directly started intent and the notification's tap intent must name the same screen
        // and carry the same five extras.
        for (rescue in listOf(nextStarted()!!, shadowOf(sos.contentIntent).savedIntent)) {
            assertEquals(SosRescueActivity::class.java.name, rescue.component!!.className)
            assertEquals(listOf("child1", "a1", "51.5", "-0.12", "Main St"),
                listOf("CHILD_ID", "ALERT_ID", "LATITUDE", "LONGITUDE", "ADDRESS").map { rescue.getStringExtra(it) })
        }

        service.onMessageReceived(RemoteMessage.Builder("x")
            .setData(mapOf("type" to "GEOFENCE_EXIT", "childId" to "child1", "zoneId" to "z1")).build())
        // A GEOFENCE_EXIT message only notifies; it must not open any screen.
        assertNull(nextStarted())
        val alert = nm.allNotifications.single { it !== sos && shadowOf(it).contentTitle == "Safety Alert" }
        // The last saved intent is the activity that a tap brings to the front.
        val tap = shadowOf(alert.contentIntent).savedIntents.last()
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals(listOf("LIVE_TRACKING", "child1", "z1"), listOf("SCREEN", "CHILD_ID", "ZONE_ID").map { tap.getStringExtra(it) })

        // Needs the parent signed in earlier, because the token is stored under that parent's uid.
        service.onNewToken("token-1")
        assertEquals(listOf("token-1"), doc("identity/users/records/$parent").get().result.get("fcmTokens"))
    }

    @Test fun rescueScreenSoundsAlarmCallsNavigatesAndResolves() {
        // Gives child1 the name Sam and the phone number +15550199, which the banner and the dial
        // intent show.
        pairedChild("parent1")
        for (path in listOf("telemetry/alerts/active/a1", "telemetry/alerts/active/a2", "sosAlerts/child1/alerts/a1", "sosAlerts/child1/alerts/s2")) {
            doc(path).set(mapOf("childId" to "child1", "status" to "TRIGGERED"))
        }
        // Belongs to another child, so resolving must leave it TRIGGERED.
        doc("telemetry/alerts/active/other").set(mapOf("childId" to "child2", "status" to "TRIGGERED"))
        val rtdb = FirebaseDatabase.getInstance().getReference("live_location/child1")
        rtdb.setValue(mapOf("lat" to 51.5, "lng" to -0.12, "sos" to true, "isSOS" to true))
        val players = mutableListOf<MediaPlayer>()
        // Registering the alarm URI lets the shadow player accept it as a data source; the
        // listener records every player the screen creates.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
            ShadowMediaPlayer.MediaInfo())
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }

        // The phone is locked (Robolectric's unlocked-keyguard path calls the null dismiss callback).
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val scenario = ActivityScenario.launch<SosRescueActivity>(Intent(app, SosRescueActivity::class.java)
            .putExtra("CHILD_ID", "child1").putExtra("ALERT_ID", "a1").putExtra("LATITUDE", "51.5")
            .putExtra("LONGITUDE", "-0.12").putExtra("ADDRESS", "12 Main St"))
        compose.waitForIdle()
        // Drains whatever launching the screen started, so later checks see only intents from
        // button clicks.
        while (nextStarted() != null) Unit
        val alarm = players.single()
        assertTrue(alarm.isPlaying && alarm.isLooping)
        compose.onNodeWithText("Sam has triggered an emergency SOS.").assertIsDisplayed()
        compose.onNodeWithText("📍 12 Main St").assertIsDisplayed()

        compose.onNodeWithText("Navigate").performClick()
        // The navigation URI is built from the LATITUDE and LONGITUDE extras.
        nextStarted()!!.let { assertEquals(Intent.ACTION_VIEW to "google.navigation:q=51.5,-0.12", it.action to it.dataString) }
        compose.onNodeWithText("Call child").performClick()
        nextStarted()!!.let { assertEquals(Intent.ACTION_DIAL to "tel:+15550199", it.action to it.dataString) }
        // With no app that navigates, Navigate opens nothing and the screen stays.
        shadowOf(app).checkActivities(true)
        compose.onNodeWithText("Navigate").performClick()
        assertNull(nextStarted())
        // Turned back off so the MainActivity launch on resolve is recorded without any resolving
        // check.
        shadowOf(app).checkActivities(false)

        compose.onNodeWithText("Mark as resolved").performClick()
        compose.waitForIdle()
        val live = nextStarted()!!
        assertEquals(MainActivity::class.java.name, live.component!!.className)
        assertEquals(listOf("LIVE_TRACKING", "child1"), listOf("SCREEN", "CHILD_ID").map { live.getStringExtra(it) })
        // Resolving must clear both SOS flags on the child's live location.
        for (flag in listOf("sos", "isSOS")) assertEquals(false, rtdb.child(flag).get().result.getValue(Boolean::class.javaObjectType))
        // The four child1 alerts in both collections become ACKNOWLEDGED, and the other child's
        // stays TRIGGERED.
        assertEquals(listOf("ACKNOWLEDGED", "ACKNOWLEDGED", "ACKNOWLEDGED", "ACKNOWLEDGED", "TRIGGERED"),
            listOf("telemetry/alerts/active/a1", "telemetry/alerts/active/a2", "sosAlerts/child1/alerts/a1",
                "sosAlerts/child1/alerts/s2", "telemetry/alerts/active/other").map(::status))
        // END means the alarm player was released, not just stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(alarm).state)
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test fun sosWatchLaunchesRescueOncePerEpisodeUntilMovedAndStopped() {
        // Starts the watch for child1 with flags 0 and start id 1.
        val watch = Robolectric.buildService(SOSAlertService::class.java,
            Intent(app, SOSAlertService::class.java).putExtra("CHILD_ID", "child1")).create().startCommand(0, 1)
        assertEquals("CalvaRa Active", shadowOf(shadowOf(watch.get()).lastForegroundNotification).contentTitle)
        val child = FirebaseDatabase.getInstance().getReference("live_location").child("child1")
        // Idling the main looper lets database listener callbacks run before anything is asserted.
        fun report(sos: Boolean, lat: Double) {
            child.setValue(mapOf("lat" to lat, "lng" to 2.0, "sos" to sos))
            shadowOf(Looper.getMainLooper()).idle()
        }

        report(true, 1.0)
        val rescue = nextStarted()!!
        assertEquals(SosRescueActivity::class.java.name, rescue.component!!.className)
        // The coordinates arrive as strings of the doubles, so 1.0 becomes "1.0".
        assertEquals(listOf("child1", "1.0", "2.0"), listOf("CHILD_ID", "LATITUDE", "LONGITUDE").map { rescue.getStringExtra(it) })
        report(true, 1.5)
        // The same SOS episode must not reopen the screen, even after the child moves.
        assertNull(nextStarted())
        report(false, 1.5)
        report(true, 1.6)
        // A false report ends the episode, so the next true report opens the screen again, with
        // the new latitude.
        assertEquals("1.6", nextStarted()!!.getStringExtra("LATITUDE"))

        // The watch moves to another child's phone, then stops: neither child's SOS opens the screen.
        watch.withIntent(Intent(app, SOSAlertService::class.java).putExtra("CHILD_ID", "child2")).startCommand(0, 2)
        watch.destroy()
        report(false, 1.6)
        report(true, 1.7)
        // After the switch to child2 and then destroy, child1's new episode opens nothing.
        assertNull(nextStarted())
    }
}
