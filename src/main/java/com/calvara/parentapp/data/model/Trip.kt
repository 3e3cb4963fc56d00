package com.calvara.parentapp.data.model

import com.google.firebase.Timestamp

/**
 * A pre-computed trip of a child, as stored under the child's trips. polyline is an encoded
 * polyline of the route; the id is the document id.
 */
data class Trip(
    val id: String = "",
    val childId: String = "",
    val start: Timestamp? = null,
    val end: Timestamp? = null,
    val startLat: Double = 0.0,
    val startLng: Double = 0.0,
    val endLat: Double = 0.0,
    val endLng: Double = 0.0,
    val startAddress: String = "",
    val endAddress: String = "",
    val transportMode: String = "",
    val polyline: String = "",
    val distanceMeters: Float = 0f,
    val durationSeconds: Long = 0
)
