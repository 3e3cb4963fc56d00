/*
 * Drives MainActivity through Compose UI tests for the parent's location screens: live tracking,
 * day history, safe zones, zone visits and SOS alerts. A rule chain clears Firebase, signs a
 * parent in and pairs a child before the activity launches, so every screen opens on a family that
 * already has one child. Each test seeds Firestore or the Realtime Database as the child's phone
 * would, opens a screen from the dashboard and waits for texts to appear. Reverse geocoding is
 * replaced by a shadow that always answers with one street and that can be held back by a latch,
 * which lets a test control when addresses arrive.
 */
package com.calvara.parentapp

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.Timestamp
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch

/** Lookups wait until this opens (a slow geocoder). */
@Volatile private var geocoderGate = CountDownLatch(0)

/** Jobs 8–12: the child's location, history, safe zones, zone visits and SOS alerts, as MainActivity opens them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LocationJourneyTest.StreetGeocoder::class], qualifiers = "w411dp-h891dp")
class LocationJourneyTest {
    /** Answers every reverse lookup with one street (Robolectric's ShadowGeocoder keeps results per instance, out of reach). */
    @Implements(Geocoder::class)
    class StreetGeocoder {
        /**
         * The lookup blocks on geocoderGate, so while a test keeps the latch closed every address
         * lookup on any thread waits; the arguments are ignored and each call returns a new
         * single-address list.
         */
        @Implementation
        fun getFromLocation(lat: Double, lng: Double, max: Int): List<Address> =
            geocoderGate.await().let { _ -> listOf(Address(Locale.US).apply { thoroughfare = "Elm Street"; locality = "Springfield" }) }
    }

    // Set by the before() step of the rule chain to the id of the signed-in parent, and compared
    // later against the stored familyId of a zone.
    private var parent = ""
    private val compose = createAndroidComposeRule<MainActivity>()
    // Order matters here: CleanFirebase runs first, then sign-in and pairing, and only then does
    // the compose rule launch MainActivity, so the activity starts with a paired child. The
    // geocoder gate is reopened on each test because the history test closes it.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(CleanFirebase()).around(object : ExternalResource() {
        override fun before() { parent = signedInParent(); pairedChild(parent); geocoderGate = CountDownLatch(0) }
    }).around(compose)

    private val db get() = FirebaseFirestore.getInstance()
    // Safe-zone documents live in telemetry/geofences/zones, which is the path the zone tests read
    // back and clear.
    private val zones get() = db.collection("telemetry").document("geofences").collection("zones")

    // Waits up to five seconds for at least one node with this text; with substring set, any text
    // that contains it also matches.
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun openFromDashboard(action: String) {
        // passTime(3) comes before the wait so that time-driven work behind the dashboard can
        // settle before the action text is looked for.
        passTime(3)
        waitFor(action)
        compose.onNodeWithText(action).performScrollTo().performClick()
        compose.waitForIdle()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick().also { compose.waitForIdle() }

    // Uses the on-screen Back button found by its content description, not the system back press.
    private fun back() = compose.onNodeWithContentDescription("Back").performClick().also { compose.waitForIdle() }

    /** Texts of the nodes matching any of [texts], in screen order. */
    private fun shown(vararg texts: String) = compose.onAllNodes(texts.map { hasText(it) }.reduce { a, b -> a or b })
        .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text].map { t -> t.text } }

    @Test fun liveLocationShowsFixAddressStateAndZoneAlert() {
        // Fields the child's phone would publish under live_location/{childId}; charging, sos and
        // activity drive the battery bolt, the SOS banner and the "Currently Walking" line.
        FirebaseDatabase.getInstance().getReference("live_location/child1").setValue(
            mapOf("lat" to 40.0, "lng" to -75.0, "batteryLevel" to 42, "charging" to true, "sos" to true,
                "status" to "Online", "activity" to "walking", "timestamp" to System.currentTimeMillis())
        )
        // The zone's id, z1, is the ZONE_ID sent with the notification tap below, and its name,
        // Home, is what the alert text shows.
        zones.document("z1").set(mapOf("name" to "Home", "childId" to "child1", "latitude" to 40.0, "longitude" to -75.0, "radius" to 150.0))
        openFromDashboard("Live location")
        waitFor("Tracking Sam")
        // The address line comes from the StreetGeocoder shadow, whose thoroughfare and locality
        // are joined with a comma.
        waitFor("📍 Elm Street, Springfield")
        listOf("🔋 Battery: 42% ⚡", "⚠️ SOS EMERGENCY", "Online", "Currently Walking").forEach { compose.onNodeWithText(it).assertExists() }

        compose.onNodeWithContentDescription("Location History").performClick()
        waitFor("Location history")
        back()
        compose.onNodeWithContentDescription("Zone Alerts").performClick()
        waitFor("Zone history")
        back()

        // The geofence notification's tap delivers these extras (on a copy of the launch intent, which
        // ActivityScenario keeps tracking).
        val tap = Intent(compose.activity.intent)
            .putExtra("SCREEN", "LIVE_TRACKING").putExtra("CHILD_ID", "child1").putExtra("ZONE_ID", "z1")
        // callActivityOnNewIntent must run on the UI thread, and it stands in for a notification
        // tap on an activity that is already running.
        compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, tap) }
        waitFor("Geofence alert for Home")
    }

    @Test fun historyShowsTheDaysTimelineAndTotals() {
        val day = Calendar.getInstance()
        // Builds a timestamp for hour h and minute m on today's date, or daysBack days earlier,
        // with seconds at zero; clone() keeps the shared Calendar unchanged between calls.
        fun at(h: Int, m: Int, daysBack: Int = 0) = Timestamp((day.clone() as Calendar).apply {
            add(Calendar.DAY_OF_YEAR, -daysBack); set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, m); set(Calendar.SECOND, 0)
        }.time)
        // Five points within about 11 m form the stay from 08:00 to 08:06. The rise from 40.005 to
        // 40.015 between 08:08 and 08:12 is about 0.01° of latitude, or roughly 1.1 km, which is
        // the distance the timeline shows for that drive.
        val points = db.collection("telemetry").document("location").collection("records").document("child1").collection("points")
        // At home 08:00–08:06, driving north 08:08–08:12, settled 08:14–08:20.
        listOf(0 to 40.0, 2 to 40.0, 4 to 40.0001, 6 to 40.0, 8 to 40.005, 10 to 40.01, 12 to 40.015,
            14 to 40.02, 16 to 40.02, 18 to 40.0201, 20 to 40.02).forEach { (m, lat) ->
            points.document("p$m").set(mapOf("latitude" to lat, "longitude" to -75.0, "timestamp" to at(8, m)))
        }
        // One stored trip from the day before: 2500 m is shown as 2.5 km and 1800 s as 30 min.
        db.collection("telemetry").document("location").collection("trips").document("t1").set(mapOf(
            "childId" to "child1", "start" to at(17, 0, 1), "end" to at(17, 30, 1), "startAddress" to "School",
            "endAddress" to "Home", "transportMode" to "WALKING", "distanceMeters" to 2500.0, "durationSeconds" to 1800L))

        // Today's addresses are slow to come; yesterday, picked meanwhile, stays on screen after they do.
        geocoderGate = CountDownLatch(1)
        openFromDashboard("History")
        waitFor("Today, ", substring = true)
        compose.onNodeWithContentDescription("Previous Day").performClick()
        waitFor("School → Home")
        geocoderGate.countDown()
        // Gives the released lookups about half a second to finish; the assertion after it fails
        // if a late result for today replaced the day now selected.
        repeat(10) { Thread.sleep(50); compose.waitForIdle() }
        assertEquals(listOf("School → Home"), shown("School → Home", "Driving"))
        compose.onNodeWithText("Total distance: 2.5 km · Travel time: 30 min").assertExists()
        compose.onNodeWithContentDescription("Next Day").performClick()
        waitFor("Driving")
        // Both stays are labelled with the shadow's street around the drive between them, in that
        // order on screen.
        assertEquals(listOf("Elm Street", "Driving", "Elm Street"), shown("Elm Street", "Driving"))
        compose.onNodeWithText("08:00 – 08:06 · 6 min").assertExists()
        compose.onNodeWithText("08:08 – 08:12 · 1.1 km · 4 min").assertExists()
        compose.onNodeWithText("Total distance: 1.1 km · Travel time: 4 min").assertExists()

        compose.onNodeWithContentDescription("Previous Day").performClick()
        waitFor("Yesterday, ", substring = true)
        waitFor("School → Home")
        compose.onNodeWithText("Total distance: 2.5 km · Travel time: 30 min").assertExists()
        compose.onNodeWithContentDescription("Next Day").performClick()
        waitFor("Today, ", substring = true)
        waitFor("Driving")
        compose.onNodeWithContentDescription("Fit Timeline").performClick()

        // A date picked in the dialog (yesterday) loads that day.
        compose.onNodeWithText("Today, ", substring = true).performClick()
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        waitFor("Yesterday, ", substring = true)
        waitFor("School → Home")
    }

    @Test fun safeZoneIsCreatedAtTheChildsLocationListedAndDeleted() {
        FirebaseDatabase.getInstance().getReference("live_location/child1")
            .setValue(mapOf("lat" to 40.5, "lng" to -75.25))
        openFromDashboard("Safe zones")
        waitFor("No safe zones yet")
        click("Create zone")
        waitFor("Create safe zone")
        click("Save Zone")
        // Saving with an empty name is rejected with a toast and nothing is stored.
        assertEquals("Zone name cannot be empty", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Zone Name").performTextInput("School")
        click("Save Zone")
        waitFor("School")
        // No radius was entered, so the zone is stored with the 100 m default.
        compose.onNodeWithText("Radius: 100 m").assertExists()
        // single() fails if the first, rejected save had also written a zone.
        val saved = zones.get().result.documents.single()
        assertEquals(listOf("School", "child1", parent, 40.5, -75.25),
            listOf("name", "childId", "familyId", "latitude", "longitude").map { saved.get(it) })
        // The BASIC plan (no subscription record) allows one zone per child.
        compose.onNodeWithText("Create zone").assertIsNotEnabled()
        compose.onNodeWithText("Upgrade for unlimited zones", substring = true).assertExists()
        // Deleting the only zone frees the one-zone allowance, so "Create zone" becomes enabled
        // again.
        click("Delete")
        waitFor("No safe zones yet")
        compose.onNodeWithText("Create zone").assertIsEnabled()
        assertTrue(zones.get().result.isEmpty)
    }

    @Test fun geofenceHistoryListsTheChildsVisitsNewestFirst() {
        // v1 stores its time as timestampMillis and v2 as a Timestamp, so both time fields are
        // read. v3 belongs to another child and must not appear.
        val visits = db.collection("telemetry").document("geofences").collection("visits")
        visits.document("v1").set(mapOf("childId" to "child1", "zoneName" to "School", "transitionType" to "ENTRY", "timestampMillis" to 1_700_000_000_000L))
        visits.document("v2").set(mapOf("childId" to "child1", "zoneName" to "Home", "transitionType" to "EXIT", "timestamp" to Timestamp(Date(1_700_000_600_000L))))
        visits.document("v3").set(mapOf("childId" to "other", "zoneName" to "Park", "transitionType" to "ENTRY", "timestampMillis" to 1_700_000_900_000L))
        openFromDashboard("Safe zones")
        click("Zone history")
        waitFor("School")
        // v2, 600,000 ms after v1, is listed first; ENTRY is shown as "Entered" and EXIT as
        // "Left".
        assertEquals(listOf("Home", "Left", "School", "Entered"), shown("Home", "School", "Park", "Entered", "Left"))
    }

    @Test fun sosHistoryListsTheChildsAlertsNewestFirst() {
        val alerts = db.collection("sosAlerts").document("child1").collection("alerts")
        // a1 stores its time as a Timestamp and has an address; a2 stores epoch milliseconds and
        // only coordinates.
        alerts.document("a1").set(mapOf("timestamp" to Timestamp(Date(1_700_000_000_000L)), "status" to "RESOLVED", "address" to "12 Main St"))
        alerts.document("a2").set(mapOf("timestamp" to 1_700_000_600_000L, "status" to "TRIGGERED", "latitude" to 40.5, "longitude" to -75.25))
        openFromDashboard("SOS history")
        waitFor("SOS history: Sam")
        // The expected times use the same pattern and default locale as the screen, so the assert
        // does not depend on the test machine's time zone.
        val time = SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault())
        val newer = time.format(Date(1_700_000_600_000L))
        val older = time.format(Date(1_700_000_000_000L))
        // The newer alert comes first, and an alert with no address shows its coordinates with
        // five decimals.
        assertEquals(listOf(newer, "Status: TRIGGERED", "40.50000, -75.25000", older, "Status: RESOLVED", "12 Main St"),
            shown(newer, older, "Status: TRIGGERED", "Status: RESOLVED", "40.50000, -75.25000", "12 Main St"))
    }
}
