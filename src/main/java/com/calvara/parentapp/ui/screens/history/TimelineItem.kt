/*
 * Models timeline entries as a sealed hierarchy, so a when over TimelineItem must handle both a
 * stay at a place and a trip, each with start and end times in milliseconds.
 */
package com.calvara.parentapp.ui.screens.history

import com.calvara.parentapp.data.model.LocationHistoryLog

sealed class TimelineItem {
    abstract val startMillis: Long
    abstract val endMillis: Long

    data class PlaceStay(
        val placeId: String,
        val name: String,
        val address: String,
        val latitude: Double,
        val longitude: Double,
        override val startMillis: Long,
        override val endMillis: Long,
        val durationMs: Long
    ) : TimelineItem()

    /**
     * A trip carries its summary endpoints, distance and transport mode, and also the raw location
     * logs along its route.
     */
    data class TripSegment(
        val tripId: String,
        val startAddress: String,
        val endAddress: String,
        val startLat: Double,
        val startLng: Double,
        val endLat: Double,
        val endLng: Double,
        val distanceMeters: Float,
        override val startMillis: Long,
        override val endMillis: Long,
        val durationMs: Long,
        val transportMode: String,
        val points: List<LocationHistoryLog>
    ) : TimelineItem()
}
