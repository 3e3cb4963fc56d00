/*
 * Checks the rules under the location screens through view models and repositories, with no UI.
 * History tests write raw fixes or stored trips for a child and read HistoryViewModel's timeline,
 * which groups fixes into place stays and trip segments and sums distance and travel time. The
 * remaining tests cover GeofenceLog's fallbacks for direction and time, how SafeZoneRepository
 * chooses a zone's child and family, its five-zone cap, and how SafeZoneViewModel switches its
 * listener. All times are given in minutes after 09:00 today, so the expected stays and trips fall
 * on the day that loadHistory shows.
 */
package com.calvara.parentapp

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.calvara.parentapp.data.model.GeofenceLog
import com.calvara.parentapp.data.model.SafeZone
import com.calvara.parentapp.data.repository.SafeZoneRepository
import com.calvara.parentapp.ui.screens.history.HistoryViewModel
import com.calvara.parentapp.ui.screens.history.TimelineItem
import com.calvara.parentapp.ui.screens.history.TimelineItem.PlaceStay
import com.calvara.parentapp.ui.screens.history.TimelineItem.TripSegment
import com.calvara.parentapp.ui.screens.safezones.SafeZoneState
import com.calvara.parentapp.ui.screens.safezones.SafeZoneViewModel
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.Date

/** The rules under jobs 9–11: history clustering and trips, zone-visit fields, safe-zone ownership and cap. */
@RunWith(RobolectricTestRunner::class)
class LocationRulesTest {
    @get:Rule val clean = CleanFirebase()

    private val db = FirebaseFirestore.getInstance()
    private val records = { kind: String -> db.collection("identity").document(kind).collection("records") }
    private val zones = db.collection("telemetry").document("geofences").collection("zones")
    /**
     * 09:00:00.000 today in the default time zone; every fix and trip time is this value plus
     * whole minutes.
     */
    private val nine = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
    private fun ms(min: Int) = nine + min * 60_000L
    private fun ts(min: Int) = Timestamp(Date(ms(min)))

    /** The child's phone logging fixes (minute after 09:00 today, latitude; longitude fixed). */
    private fun points(child: String, vararg fixes: Pair<Int, Double>) = fixes.forEach { (min, lat) ->
        db.collection("telemetry").document("location").collection("records").document(child).collection("points")
            .document("p$min").set(mapOf("latitude" to lat, "longitude" to -75.0, "timestamp" to ts(min)))
    }

    /**
     * One view model serves all timeline() calls in a test, so the totals read after a call belong
     * to the child loaded last.
     */
    private val vm = HistoryViewModel(ApplicationProvider.getApplicationContext())

    private fun timeline(child: String): List<TimelineItem> {
        vm.loadHistory(child)
        // Polls for up to about five seconds, idling the main looper so posted results land, and
        // stops idling once loading has finished.
        repeat(500) { if (vm.isLoading.value) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
        assertFalse(vm.isLoading.value)
        return vm.timelineItems.value
    }

    private fun stay(item: TimelineItem, from: Int, to: Int) {
        assertTrue(item is PlaceStay)
        // Checks the start, end and duration together, so a stay whose duration is not end minus
        // start fails here too.
        assertEquals(listOf(ms(from), ms(to), ms(to) - ms(from)), (item as PlaceStay).let { listOf(it.startMillis, it.endMillis, it.durationMs) })
    }

    @Test fun rawPointsClusterIntoStaysAndTrips() {
        // Stay, a walk of four ~67 m hops, stay.
        points("walk", 0 to 40.0, 2 to 40.0, 4 to 40.0, 6 to 40.0, 7 to 40.001, 8 to 40.0016, 9 to 40.0022,
            10 to 40.0028, 11 to 40.0034, 12 to 40.0045, 14 to 40.0045, 16 to 40.0045, 18 to 40.0045)
        val walk = timeline("walk")
        assertEquals(3, walk.size)
        stay(walk[0], 0, 6); stay(walk[2], 12, 18)
        val trip = walk[1] as TripSegment
        assertEquals(listOf("WALKING", ms(7), ms(11), 5), listOf(trip.transportMode, trip.startMillis, trip.endMillis, trip.points.size))
        assertEquals(266.9, trip.distanceMeters.toDouble(), 1.0)
        assertEquals(0.267f, vm.totalDistanceKm.value, 0.001f)
        // The trip runs from minute 7 to minute 11, so 4 × 60,000 = 240,000 ms of travel.
        assertEquals(4 * 60_000L, vm.totalTravelTimeMs.value)

        // One fix 330 m off between fixes at the same place stays inside the stay.
        points("outlier", 0 to 40.0, 2 to 40.0, 4 to 40.003, 6 to 40.0, 8 to 40.0)
        timeline("outlier").single().let { stay(it, 0, 8) }

        // Under 100 m of movement between two places is GPS jitter: a stay, not a trip.
        points("jitter", 0 to 40.0, 2 to 40.0, 4 to 40.0, 6 to 40.0, 8 to 40.003, 9 to 40.0034,
            12 to 40.008, 14 to 40.008, 16 to 40.008, 18 to 40.008)
        val jitter = timeline("jitter")
        assertEquals(3, jitter.size)
        stay(jitter[0], 0, 6); stay(jitter[1], 8, 9); stay(jitter[2], 12, 18)

        // Two stays 78 m apart merge into one, at the first one's place.
        points("near", 0 to 40.0, 2 to 40.0, 4 to 40.0, 6 to 40.0, 8 to 40.0007, 10 to 40.0007, 12 to 40.0007, 14 to 40.0007)
        val near = timeline("near").single()
        stay(near, 0, 14)
        // The merged stay keeps the first group's latitude, not an average of the two groups.
        assertEquals(40.0, (near as PlaceStay).latitude, 1e-9)
    }

    @Test fun preComputedTripsOfTheDayWinOverRawPointsAndDecodeTheirPolyline() {
        points("pre", 0 to 40.0, 2 to 40.0, 4 to 40.0)
        val trips = db.collection("telemetry").document("location").collection("trips")
        trips.document("t1").set(mapOf("childId" to "pre", "start" to ts(60), "end" to ts(80), "distanceMeters" to 5000.0,
            "polyline" to "_p~iF~ps|U_ulLnnqC_mqNvxq`@", "endAddress" to "Home"))
        // t0 starts a day before t1 and falls outside today, so the total of 5.0 km counts only
        // t1's 5000 m and leaves out t0's 9000 m.
        trips.document("t0").set(mapOf("childId" to "pre", "start" to Timestamp(Date(ms(60) - 86_400_000L)), "distanceMeters" to 9000.0))
        val trip = timeline("pre").single() as TripSegment
        // Stored trips take the place of today's raw fixes, and a trip with no transportMode is
        // shown as WALKING; its three points come from the polyline.
        assertEquals(listOf("t1", "WALKING", "Home", 3), listOf(trip.tripId, trip.transportMode, trip.endAddress, trip.points.size))
        assertEquals(listOf(38.5, -120.2, 40.7, -120.95, 43.252, -126.453),
            trip.points.flatMap { listOf(it.latitude, it.longitude) }.map { Math.round(it * 1e5) / 1e5 })
        assertEquals(listOf(38.5, -120.2, 43.252, -126.453), listOf(trip.startLat, trip.startLng, trip.endLat, trip.endLng).map { Math.round(it * 1e5) / 1e5 })
        // The trip runs from minute 60 to minute 80, so its duration is 20 × 60,000 = 1,200,000
        // ms.
        assertEquals(20 * 60_000L, trip.durationMs)
        assertEquals(5.0f, vm.totalDistanceKm.value, 0.001f)
    }

    @Test fun geofenceLogDirectionAndTimeFallbacks() {
        // A transitionType of "entry" counts as an entry in any letter case and whatever the
        // status is. Only when transitionType is blank does the status decide, and "active" in any
        // case counts as an entry.
        assertTrue(GeofenceLog(transitionType = "entry", status = "CLOSED").isEntry())
        assertFalse(GeofenceLog(transitionType = "EXIT", status = "ACTIVE").isEntry())
        assertTrue(GeofenceLog(transitionType = "", status = "active").isEntry())
        assertFalse(GeofenceLog(transitionType = "", status = "CLOSED").isEntry())

        val t = { s: Long -> Timestamp(Date(s)) }
        // The time is taken from the first field that is set: timestampMillis, then timestamp,
        // then entryTime, then exitTime, and 0 when none is set.
        assertEquals(5L, GeofenceLog(timestampMillis = 5, timestamp = t(6), entryTime = t(7), exitTime = t(8)).resolvedTimestampMillis)
        assertEquals(6L, GeofenceLog(timestamp = t(6), entryTime = t(7), exitTime = t(8)).resolvedTimestampMillis)
        assertEquals(7L, GeofenceLog(entryTime = t(7), exitTime = t(8)).resolvedTimestampMillis)
        assertEquals(8L, GeofenceLog(exitTime = t(8)).resolvedTimestampMillis)
        assertEquals(0L, GeofenceLog().resolvedTimestampMillis)
    }

    private fun member(user: String, family: String, role: String, status: String = "ACTIVE") =
        records("memberships").document("${family}_$user").set(mapOf("userId" to user, "familyId" to family, "role" to role, "status" to status))

    private fun childUser(uid: String, family: String) = records("users").document(uid).set(mapOf("role" to "CHILD", "familyId" to family))

    /** Adds a zone named [name] for [parent] and returns the stored (childId, familyId). */
    private fun add(parent: String, name: String, child: String = ""): List<Any?> {
        // addSafeZone must succeed, and single() then fails if the same name was stored twice.
        assertTrue(runBlocking { SafeZoneRepository().addSafeZone(parent, SafeZone(name = name, childId = child)) }.isSuccess)
        val doc = zones.whereEqualTo("name", name).get().result.documents.single()
        return listOf(doc.getString("childId"), doc.getString("familyId"))
    }

    @Test fun safeZoneGoesToTheParentsChildAndFamily() {
        member("P1", "F1", "PARENT"); member("C1", "F1", "CHILD")
        // An ACTIVE CHILD membership in the parent's family decides both the child and the family.
        assertEquals(listOf("C1", "F1"), add("P1", "by membership"))

        // No active child membership: the child users of the parent's families are scanned.
        member("P2", "F2", "PARENT"); member("C2", "F2", "CHILD", "SUSPENDED")
        // C2's membership is suspended, so the child is found among child user records whose
        // familyId is one of the parent's families; C0 is in another family and is skipped.
        childUser("C0", "elsewhere"); childUser("C2", "F2")
        assertEquals(listOf("C2", "F2"), add("P2", "by user record"))

        // No membership at all: a child user whose familyId is the parent's id; family from the child's record.
        childUser("C3", "P3")
        // With no membership at all, a child user whose familyId equals the parent id is chosen,
        // and that id becomes the family.
        assertEquals(listOf("C3", "P3"), add("P3", "by parent id"))
        childUser("C4", "F4")
        assertEquals(listOf("C4", "F4"), add("P4", "child's family", child = "C4"))
        // When the named child has no user record, the parent id becomes the family.
        assertEquals(listOf("ghost", "P5"), add("P5", "parent as family", child = "ghost"))
    }

    @Test fun repositoryRefusesASixthZonePerChildButSavesEdits() {
        (1..5).forEach { add("P", "zone $it", child = "C") }
        val repo = SafeZoneRepository()
        val refused = runBlocking { repo.addSafeZone("P", SafeZone(name = "zone 6", childId = "C")) }
        // The sixth new zone for one child is refused with this exact message.
        assertEquals("Maximum of 5 Safe Zones allowed per child.", refused.exceptionOrNull()?.message)
        val id = zones.whereEqualTo("name", "zone 1").get().result.documents.single().id
        // A zone that carries an existing zoneId is an edit, so it bypasses the cap and the child
        // still has five zones.
        assertTrue(runBlocking { repo.addSafeZone("P", SafeZone(zoneId = id, name = "zone 1b", childId = "C")) }.isSuccess)
        assertEquals(5, zones.whereEqualTo("childId", "C").get().result.size())
    }

    @Test fun zoneListFollowsOnlyTheChildLastFetched() {
        val list = SafeZoneViewModel()
        list.fetchSafeZones("A")
        // Fetching for B replaces the listener for A, so the zone written for A afterwards does
        // not reach the state.
        list.fetchSafeZones("B")
        zones.document("z1").set(mapOf("childId" to "A", "name" to "Park"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SafeZoneState.Success(emptyList()), list.uiState.value)
    }
}
