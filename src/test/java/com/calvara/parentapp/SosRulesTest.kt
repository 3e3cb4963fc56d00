/*
 * Checks two notification rules in isolation, calling SosAlertLauncher.deliver directly and
 * feeding one push to the messaging service. The full-screen case borrows a faked grant, and the
 * real notification service is put back afterwards.
 */
package com.calvara.parentapp

import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.calvara.parentapp.services.SosAlertLauncher
import com.calvara.parentapp.services.fcm.CalvaRaMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Rules under jobs 13–14: the SOS notification's full-screen branch and which title a push shows. */
@RunWith(RobolectricTestRunner::class)
class SosRulesTest {
    @get:Rule val clean = CleanFirebase()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The shadow manager is taken once, and every test reads the notifications it holds.
     */
    private val nm = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** Runs [block] with the full-screen-intent grant given (Robolectric's notification service denies it). */
    private fun withFullScreenGrant(block: () -> Unit) {
        fakeFullScreenGrant { true }
        // The finally block restores the service even if the block fails, so the grant cannot
        // reach other tests.
        try { block() } finally { restoreNotificationService() }
    }

    /**
     * Fixed title, body, child and coordinates with an empty address; only the alert id varies.
     */
    private fun sos(alertId: String) = SosAlertLauncher.deliver(app, "SOS", "Help", "child1", alertId, "1.0", "2.0", "")

    @Test fun sosNotificationIsFullScreenOnlyWithTheGrantAndANewerAlertReplacesIt() {
        sos("a1")
        // Without the grant the notification has no full-screen intent, yet it can still be
        // tapped.
        assertNull(nm.allNotifications.single().fullScreenIntent)
        assertEquals("a1", shadowOf(nm.allNotifications.single().contentIntent).savedIntent.getStringExtra("ALERT_ID"))

        withFullScreenGrant { sos("a2") }
        // single() shows that the a2 alert replaced a1 instead of adding a second notification.
        val replaced = nm.allNotifications.single()
        assertEquals("a2", shadowOf(replaced.fullScreenIntent).savedIntent.getStringExtra("ALERT_ID"))
        assertEquals("a2", shadowOf(replaced.contentIntent).savedIntent.getStringExtra("ALERT_ID"))
    }

    @Test fun notificationPayloadTitleAndBodyWinOverTheData() {
        // The gcm.n.* entries give the message a notification part alongside the data's own title
        // and body.
        Robolectric.setupService(CalvaRaMessagingService::class.java).onMessageReceived(RemoteMessage.Builder("x")
            .setData(mapOf("title" to "Data title", "body" to "Data body", "gcm.n.e" to "1", "gcm.n.title" to "Zone exit", "gcm.n.body" to "Sam left School"))
            .build())
        val shown = shadowOf(nm.allNotifications.single())
        assertEquals("Zone exit" to "Sam left School", shown.contentTitle to shown.contentText)
    }
}
