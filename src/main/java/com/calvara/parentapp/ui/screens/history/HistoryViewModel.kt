/*
 * Builds a one-day location timeline for a child and publishes it as state flows for the history
 * screen, together with a date header and footer totals. loadHistory stores the child id and
 * starts a fetch. previousDay, nextDay and selectDate move selectedCalendar in place and refetch,
 * but before loadHistory they only update the header. A fetch reads the day's raw points and trips
 * from the repository. It prefers trips that started that day and otherwise clusters the raw
 * points into stays and trips. It then replaces placeholder addresses through a cached reverse
 * geocoder before publishing. Starting a new fetch cancels the previous one, so results always
 * belong to the latest selected day.
 */
package com.calvara.parentapp.ui.screens.history

import android.app.Application
import android.location.Geocoder
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calvara.parentapp.data.model.LocationHistoryLog
import com.calvara.parentapp.data.model.Trip
import com.calvara.parentapp.data.repository.LocationHistoryRepository
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * selectedCalendar is the single day selection read by both the header text and the fetch window.
 * The methods mutate it in place and never replace it.
 */
class HistoryViewModel(application: Application) : AndroidViewModel(application) {

    private val historyRepo = LocationHistoryRepository()
    /**
     * Built with the device's default locale, so street names come back in the system language.
     */
    private val geocoder = Geocoder(application, Locale.getDefault())

    /**
     * Stays empty until loadHistory runs. The day-navigation methods check it so they never fetch
     * without a child.
     */
    private var currentChildId: String = ""

    // Date selection (starts at today)
    val selectedCalendar: Calendar = Calendar.getInstance()

    // Timeline items (alternating stays and trips)
    private val _timelineItems = MutableStateFlow<List<TimelineItem>>(emptyList())
    /**
     * Holds the timeline from the last finished fetch. A failing fetch resets it to empty.
     */
    val timelineItems: StateFlow<List<TimelineItem>> = _timelineItems.asStateFlow()

    private val _selectedDateText = MutableStateFlow("")
    val selectedDateText: StateFlow<String> = _selectedDateText.asStateFlow()

    /**
     * Sum of TripSegment distances for the day, in kilometres.
     */
    private val _totalDistanceKm = MutableStateFlow(0f)
    val totalDistanceKm: StateFlow<Float> = _totalDistanceKm.asStateFlow()

    private val _totalTravelTimeMs = MutableStateFlow(0L)
    val totalTravelTimeMs: StateFlow<Long> = _totalTravelTimeMs.asStateFlow()

    /**
     * Starts as true so the screen shows loading before the first fetch has begun.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    init {
        // Sets the header at once, so it reads "Today, …" even before any child is loaded.
        updateDateText()
    }

    fun loadHistory(childId: String) {
        this.currentChildId = childId
        fetchHistoryForSelectedDate()
    }

    fun previousDay() {
        // Adding to DAY_OF_YEAR rolls over month and year boundaries, so January 1 minus one day
        // becomes December 31 of the previous year.
        selectedCalendar.add(Calendar.DAY_OF_YEAR, -1)
        updateDateText()
        if (currentChildId.isNotEmpty()) fetchHistoryForSelectedDate()
    }

    fun nextDay() {
        selectedCalendar.add(Calendar.DAY_OF_YEAR, 1)
        updateDateText()
        if (currentChildId.isNotEmpty()) fetchHistoryForSelectedDate()
    }

    /**
     * month is zero-based, as Calendar.MONTH expects, with 0 for January. The time of day is left
     * unchanged because the fetch resets it anyway.
     */
    fun selectDate(year: Int, month: Int, dayOfMonth: Int) {
        selectedCalendar.set(Calendar.YEAR, year)
        selectedCalendar.set(Calendar.MONTH, month)
        selectedCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        updateDateText()
        if (currentChildId.isNotEmpty()) fetchHistoryForSelectedDate()
    }

    private fun updateDateText() {
        // Fresh instances on every call, so the labels follow the current clock rather than the
        // time this view model was created.
        val today = Calendar.getInstance()
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        _selectedDateText.value = when {
            selectedCalendar.isSameDay(today) -> "Today, ${formatDateHeader(selectedCalendar.time)}"
            selectedCalendar.isSameDay(yesterday) -> "Yesterday, ${formatDateHeader(selectedCalendar.time)}"
            else -> formatDateHeader(selectedCalendar.time)
        }
    }

    /**
     * Compares year and day-of-year and ignores the time of day. Checking DAY_OF_YEAR alone would
     * treat the same date in different years as equal.
     */
    private fun Calendar.isSameDay(other: Calendar): Boolean {
        return this.get(Calendar.YEAR) == other.get(Calendar.YEAR) &&
               this.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * Creates a new formatter on each call. With an English locale the output looks like "Mon, Mar
     * 04".
     */
    private fun formatDateHeader(date: Date): String {
        return SimpleDateFormat("EEE, MMM dd", Locale.getDefault()).format(date)
    }

    /** The fetch for the day last selected; a newer selection cancels it. */
    private var fetchJob: Job? = null

    /**
     * Cancelling first means that when the user taps quickly through several days, only the job
     * for the last selected day keeps running.
     */
    private fun fetchHistoryForSelectedDate() {
        fetchJob?.cancel()
        fetchJob = viewModelScope.launch {
            _isLoading.value = true
            try {
                // Works on a clone so that zeroing the time does not move selectedCalendar, which
                // the header and later navigation still read.
                val startCal = selectedCalendar.clone() as Calendar
                startCal.set(Calendar.HOUR_OF_DAY, 0); startCal.set(Calendar.MINUTE, 0)
                startCal.set(Calendar.SECOND, 0); startCal.set(Calendar.MILLISECOND, 0)

                // The end is 23:59:59.999, so together with the inclusive range check below the
                // window covers the whole local day.
                val endCal = selectedCalendar.clone() as Calendar
                endCal.set(Calendar.HOUR_OF_DAY, 23); endCal.set(Calendar.MINUTE, 59)
                endCal.set(Calendar.SECOND, 59); endCal.set(Calendar.MILLISECOND, 999)

                val startMs = startCal.timeInMillis
                val endMs = endCal.timeInMillis

                // Raw points recorded on the selected day
                val rawPoints = historyRepo.getRawPoints(currentChildId, startMs, endMs)

                // Pre-computed trips that started on the selected day
                val allTrips = historyRepo.getTrips(currentChildId)
                // A trip without a start time maps to 0 and so falls outside every day window. A
                // trip that started before midnight is excluded even if it ended on the selected
                // day.
                val preTrips = allTrips.filter { trip ->
                    val s = trip.start?.toDate()?.time ?: 0L
                    s in startMs..endMs
                }

                // Raw points are fetched even when trips exist, but they are only used when no
                // trip started that day.
                val timeline: List<TimelineItem> = when {
                    // Pre-computed trips take precedence
                    preTrips.isNotEmpty() -> {
                        convertPreTripsToTimeline(preTrips)
                    }
                    // Otherwise cluster the raw phone points
                    rawPoints.isNotEmpty() -> {
                        clusterPointsToTimeline(rawPoints)
                    }
                    else -> emptyList()
                }

                // Addresses are resolved before publishing, so observers receive each timeline
                // once, already carrying geocoded text or coordinate fallbacks.
                val finalTimeline = resolveTimelineAddresses(timeline)
                _timelineItems.value = finalTimeline

                // Footer stats
                var totalDist = 0f; var totalDur = 0L
                // Only trips count toward the totals. For example, trips of 1200 m and 800 m give
                // 2.0 km, and stays add nothing.
                finalTimeline.forEach { item ->
                    if (item is TimelineItem.TripSegment) { totalDist += item.distanceMeters; totalDur += item.durationMs }
                }
                _totalDistanceKm.value = totalDist / 1000f
                _totalTravelTimeMs.value = totalDur

            } catch (e: CancellationException) {
                // Rethrown so that a cancelled fetch is neither logged as a failure nor clears the
                // results that the replacing fetch will publish.
                throw e
            } catch (e: Exception) {
                // Any other failure, from the repository or the geocoding step, clears every
                // result so the previous day's data does not stay on screen.
                Log.e("HistoryViewModel", "Failed to fetch location history", e)
                _timelineItems.value = emptyList()
                _totalDistanceKm.value = 0f
                _totalTravelTimeMs.value = 0L
            } finally {
                // A cancelled fetch leaves the flag to the one that replaced it.
                if (isActive) _isLoading.value = false
            }
        }
    }

    /** Convert pre-computed Trip documents into TimelineItems */
    private suspend fun convertPreTripsToTimeline(trips: List<Trip>): List<TimelineItem> {
        val items = mutableListOf<TimelineItem>()
        // Sorted by start time so the segments appear in chronological order. A missing start
        // sorts first as 0.
        val sorted = trips.sortedBy { it.start?.toDate()?.time ?: 0L }

        sorted.forEachIndexed { idx, trip ->
            val pts = if (trip.polyline.isNotEmpty()) decodePolyline(trip.polyline) else emptyList()
            // A missing end falls back to the start time. The computed duration then becomes zero
            // unless durationSeconds is set.
            val startT = trip.start?.toDate()?.time ?: 0L
            val endT = trip.end?.toDate()?.time ?: startT
            // A positive stored durationSeconds takes precedence. For example, 540 s becomes
            // 540000 ms; otherwise the duration is end minus start.
            val durMs = if (trip.durationSeconds > 0) trip.durationSeconds * 1000L else (endT - startT)
            // A coordinate of 0.0 counts as unset and falls back to the first decoded polyline
            // point, then to 0.0. An endpoint at (0, 0) makes geocode return "Unknown".
            val startLat = if (trip.startLat != 0.0) trip.startLat else (pts.firstOrNull()?.latitude ?: 0.0)
            val startLng = if (trip.startLng != 0.0) trip.startLng else (pts.firstOrNull()?.longitude ?: 0.0)

            items.add(TimelineItem.TripSegment(
                tripId = trip.id.ifEmpty { "trip_$idx" },
                startAddress = trip.startAddress.ifEmpty { "…" },
                endAddress = trip.endAddress.ifEmpty { "…" },
                startLat = startLat,
                startLng = startLng,
                endLat = if (trip.endLat != 0.0) trip.endLat else (pts.lastOrNull()?.latitude ?: startLat),
                endLng = if (trip.endLng != 0.0) trip.endLng else (pts.lastOrNull()?.longitude ?: startLng),
                distanceMeters = trip.distanceMeters,
                startMillis = startT,
                endMillis = endT,
                durationMs = durMs,
                transportMode = trip.transportMode.ifEmpty { "WALKING" },
                points = pts
            ))
        }
        // This path produces only TripSegments and never inserts stays between them.
        return items
    }

    /**
     * Clusters raw points into alternating PlaceStay and TripSegment items.
     *
     * Rules:
     *  - STAY_RADIUS      = 70 m from a cluster anchor = still at same place.
     *  - MIN_STAY_MS      = 2 min minimum to call it a "stay".
     *  - MIN_MOVEMENT_DIS = 100 m minimum travelled distance before calling it a real trip (not jitter).
     */
    private fun clusterPointsToTimeline(points: List<LocationHistoryLog>): List<TimelineItem> {
        if (points.isEmpty()) return emptyList()

        // Distances are in metres, as returned by haversineDistance. Times are in milliseconds,
        // compared against differences of timestampMillis.
        val STAY_RADIUS = 70.0        // meters
        val MIN_STAY_MS = 2 * 60_000L // 2 minutes
        val MIN_MOVEMENT_DIS = 100.0  // meters

        val items = mutableListOf<TimelineItem>()
        // i marks the first point not yet consumed. Each pass of the outer loop consumes either
        // one stay cluster or one run of trip points.
        var i = 0
        val n = points.size

        while (i < n) {
            // Try to form a STAY cluster starting at point i
            var j = i + 1
            val stayPoints = mutableListOf(points[i])
            // The anchor stays fixed at point i, so the cluster is a circle around it and does not
            // chain. Drift of 30 m per point leaves the cluster at the third step, which is 90 m
            // from the anchor.
            val anchor = points[i]

            while (j < n) {
                val pt = points[j]
                val d = haversineDistance(anchor.latitude, anchor.longitude, pt.latitude, pt.longitude)
                // One point outside the radius is absorbed if the point after it is back inside.
                // For anchor distances of 30, 200, 40 m all three points join; two outside points
                // in a row end the cluster.
                if (d <= STAY_RADIUS) {
                    stayPoints.add(pt)
                    j++
                } else {
                    // Tolerate a single outlier when the following point is back inside the radius
                    if (j + 1 >= n) break
                    val lookAhead = points[j + 1]
                    val dAhead = haversineDistance(anchor.latitude, anchor.longitude, lookAhead.latitude, lookAhead.longitude)
                    if (dAhead <= STAY_RADIUS) {
                        stayPoints.add(pt)
                        j++
                    } else {
                        break // Truly leaves stop cluster boundary
                    }
                }
            }

            // The duration runs from the first kept point to the last, so a single-point cluster
            // lasts 0 ms.
            val stayDuration = stayPoints.last().timestampMillis - stayPoints.first().timestampMillis

            // Check minimum stay
            if (stayDuration < MIN_STAY_MS && !(i == 0 && j == n)) {
                // Not long enough to be a stay — collect trip points until the person settles again
                val tripPoints = mutableListOf<LocationHistoryLog>()
                // k starts at i, so point i is itself tested as a place to settle. Settling needs
                // at least 3 points inside the radius of the candidate, spanning at least 2
                // minutes.
                var k = i
                while (k < n) {
                    // Check whether the person settles at point k
                    var m = k + 1
                    val candidate = points[k]
                    var settledCount = 1
                    var lastSettled = candidate

                    while (m < n) {
                        val nextPt = points[m]
                        val d2 = haversineDistance(candidate.latitude, candidate.longitude, nextPt.latitude, nextPt.longitude)
                        if (d2 <= STAY_RADIUS) {
                            settledCount++
                            lastSettled = nextPt
                            m++
                        } else {
                            if (m + 1 >= n) break
                            val lookAhead = points[m + 1]
                            val dAhead = haversineDistance(candidate.latitude, candidate.longitude, lookAhead.latitude, lookAhead.longitude)
                            if (dAhead <= STAY_RADIUS) {
                                settledCount++
                                lastSettled = lookAhead
                                m++
                            } else {
                                break
                            }
                        }
                    }

                    val candidateStayDuration = lastSettled.timestampMillis - candidate.timestampMillis
                    // For example, points at 0, 60 and 130 s within 70 m of the candidate give a
                    // count of 3 and 130 s ≥ 120 s. The trip then ends just before the candidate,
                    // and the outer loop resumes at it.
                    if (candidateStayDuration >= MIN_STAY_MS && settledCount >= 3) {
                        break // Settled at a new destination
                    }
                    tripPoints.add(points[k])
                    k++
                }

                // Build a TRIP from the collected points
                if (tripPoints.isNotEmpty()) {
                    val tStart = tripPoints.first().timestampMillis
                    val tEnd = tripPoints.last().timestampMillis
                    val tDur = tEnd - tStart

                    // Count actual distance for displacement check
                    var totalDist = 0f
                    // clean drops any point within 15 m of the last kept point, and totalDist sums
                    // only the kept hops. For example, with A kept, B 10 m from A is dropped and C
                    // 30 m from A is kept, adding 30.
                    val clean = mutableListOf<LocationHistoryLog>()
                    for (pt in tripPoints) {
                        if (clean.isEmpty()) { clean.add(pt) }
                        else {
                            val prev = clean.last()
                            val d = haversineDistance(prev.latitude, prev.longitude, pt.latitude, pt.longitude)
                            if (d > 15f) { clean.add(pt); totalDist += d.toFloat() }
                        }
                    }

                    // A real trip needs at least 100 m of summed hops and at least two kept
                    // points.
                    if (totalDist >= MIN_MOVEMENT_DIS && clean.size >= 2) {
                        // Average speed above 4.5 m/s or more than 1.5 km counts as driving
                        val mode = if (totalDist > 1500f || (tDur > 0 && totalDist / (tDur / 1000.0) > 4.5)) "DRIVING" else "WALKING"
                        items.add(TimelineItem.TripSegment(
                            tripId = "trip_$tStart",
                            startAddress = "…",
                            endAddress = "…",
                            startLat = clean.first().latitude,
                            startLng = clean.first().longitude,
                            endLat = clean.last().latitude,
                            endLng = clean.last().longitude,
                            distanceMeters = totalDist,
                            startMillis = tStart,
                            endMillis = tEnd,
                            durationMs = tDur,
                            transportMode = mode,
                            points = clean.toList()
                        ))
                    } else if (clean.isNotEmpty()) {
                        // Displacement too small — might be GPS noise → store as low-signal stay
                        val sLat = clean[clean.size / 2].latitude
                        val sLng = clean[clean.size / 2].longitude
                        // Uses the middle kept point as the position and spans the whole run's
                        // times, so this stay can be shorter than MIN_STAY_MS.
                        items.add(TimelineItem.PlaceStay(
                            placeId = "stay_$tStart",
                            name = "Location",
                            address = "…",
                            latitude = sLat,
                            longitude = sLng,
                            startMillis = tStart,
                            endMillis = tEnd,
                            durationMs = tDur
                        ))
                    }
                }
                // Resumes at the point where the person settled, or ends the loop if k reached n.
                i = k  // jump outer loop forward
            } else {
                // Valid STAY cluster
                val sStart = stayPoints.first().timestampMillis
                val sEnd = stayPoints.last().timestampMillis
                // Takes the middle point of the cluster as the position, for example index 2 of 5
                // points.
                val sLat = stayPoints[stayPoints.size / 2].latitude
                val sLng = stayPoints[stayPoints.size / 2].longitude

                items.add(TimelineItem.PlaceStay(
                    placeId = "stay_$sStart",
                    name = "Location",
                    address = "…",
                    latitude = sLat,
                    longitude = sLng,
                    startMillis = sStart,
                    endMillis = sEnd,
                    durationMs = stayDuration
                ))
                // j is the first point outside the cluster, or n, so the next pass starts right
                // after the stay.
                i = j  // jump past the stay zone
            }
        }

        // Merge any adjacent stays at the same place (phone GPS jitter)
        val merged = mutableListOf<TimelineItem>()
        // Consecutive stays within 80 m are combined, which is slightly looser than STAY_RADIUS.
        // The merged stay keeps the first stay's id and position and extends the end, so stays
        // from 09:00–10:00 and 10:05–11:00 become 09:00–11:00 with the gap counted.
        for (item in items) {
            val last = merged.lastOrNull()
            if (last is TimelineItem.PlaceStay && item is TimelineItem.PlaceStay) {
                val d = haversineDistance(last.latitude, last.longitude, item.latitude, item.longitude)
                // Only directly adjacent PlaceStays merge. A TripSegment between two stays keeps
                // them separate.
                if (d <= 80.0) {
                    merged[merged.size - 1] = last.copy(
                        endMillis = item.endMillis,
                        durationMs = item.endMillis - last.startMillis
                    )
                    continue
                }
            }
            merged.add(item)
        }
        return merged
    }

    // Decode an encoded polyline string into List<LocationHistoryLog>
    private fun decodePolyline(encoded: String): List<LocationHistoryLog> {
        // Each coordinate is a delta from the previous one, written as characters offset by 63.
        // Each character carries 5 bits, and the 0x20 bit means more characters follow.
        val poly = ArrayList<LocationHistoryLog>()
        var index = 0
        val len = encoded.length
        var lat = 0
        var lng = 0

        while (index < len) {
            var b: Int
            var shift = 0
            var result = 0
            do {
                b = encoded[index++].code - 63
                // Chunks arrive low bits first, so each new chunk is shifted 5 more places to the
                // left.
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            // A set low bit marks a negative value, and inverting the shifted value restores it.
            // For example, result 3 gives -2 and result 4 gives 2.
            val dlat = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lat += dlat

            shift = 0
            result = 0
            do {
                b = encoded[index++].code - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            val dlng = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lng += dlng

            // The running totals are in units of 1e-5 degrees, so 3850000 becomes 38.5.
            poly.add(LocationHistoryLog(latitude = lat / 100000.0, longitude = lng / 100000.0))
        }
        return poly
    }

    /**
     * Great-circle distance in metres on a sphere of radius 6371 km. For example, 0.001 degrees of
     * latitude is about 111 m, which is beyond STAY_RADIUS.
     */
    private fun haversineDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6371000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2) * sin(dLon / 2)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return r * c
    }

    /**
     * Runs sequentially, so later items can hit cache entries filled by earlier ones. Only the "…"
     * placeholder triggers a lookup, so trip addresses that are already stored pass through
     * unchanged.
     */
    private suspend fun resolveTimelineAddresses(items: List<TimelineItem>): List<TimelineItem> {
        // Geocodes sequentially; placeholder addresses ("…") are replaced with resolved ones
        val resolved = mutableListOf<TimelineItem>()
        for (item in items) {
            when (item) {
                is TimelineItem.PlaceStay -> {
                    // Stays are always geocoded. The name is the first comma-separated part of the
                    // address, so "Main Street, Downtown" gives the name "Main Street".
                    val addr = geocode(item.latitude, item.longitude)
                    resolved.add(item.copy(
                        name = addr.split(",").firstOrNull()?.trim() ?: "Location",
                        address = addr
                    ))
                }
                is TimelineItem.TripSegment -> {
                    val sAddr = if (item.startAddress != "…") item.startAddress
                                else geocode(item.startLat, item.startLng)
                    val eAddr = if (item.endAddress != "…") item.endAddress
                                else geocode(item.endLat, item.endLng)
                    resolved.add(item.copy(startAddress = sAddr, endAddress = eAddr))
                }
            }
        }
        return resolved
    }

    /**
     * Keyed by coordinates rounded to 5 decimals and kept for the lifetime of this view model. It
     * also stores fallback strings, so a failed lookup is not retried for the same key.
     */
    private val geocodeCache = mutableMapOf<String, String>()

    private suspend fun geocode(lat: Double, lng: Double): String {
        // (0, 0) is treated as no coordinate, matching the 0.0 fallbacks used for trips.
        if (lat == 0.0 && lng == 0.0) return "Unknown"
        val key = "%.5f,%.5f".format(lat, lng)
        geocodeCache[key]?.let { return it }

        // Runs on the IO dispatcher because getFromLocation is a blocking call.
        val result = withContext(Dispatchers.IO) {
            try {
                @Suppress("DEPRECATION")
                val addresses = withTimeoutOrNull(2000) { geocoder.getFromLocation(lat, lng, 1) }
                // A timeout returns null, and a null or empty result, like any exception, yields
                // the coordinates with 4 decimals.
                if (!addresses.isNullOrEmpty()) {
                    val a = addresses[0]
                    // Joins whichever of street, sub-locality and locality are present. If none
                    // are, it uses the first address line, then the coordinates.
                    listOfNotNull(a.thoroughfare, a.subLocality, a.locality).joinToString(", ")
                        .ifEmpty { a.getAddressLine(0) ?: "%.4f, %.4f".format(lat, lng) }
                } else "%.4f, %.4f".format(lat, lng)
            } catch (_: Exception) { "%.4f, %.4f".format(lat, lng) }
        }
        // The cache is written after withContext returns, on the caller's dispatcher.
        geocodeCache[key] = result
        return result
    }
}
