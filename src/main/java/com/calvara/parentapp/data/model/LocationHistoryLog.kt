/*
 * Holds one recorded location; Firestore's server clock fills the timestamp on write when it is
 * left null.
 */
package com.calvara.parentapp.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.ServerTimestamp

data class LocationHistoryLog(
    @ServerTimestamp val timestamp: Timestamp? = null,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val address: String = "Unknown Location",
    val activity: String = "stationary",
    val speedKmh: Double = 0.0
) {
    /**
     * Yields 0 while no timestamp is set.
     */
    val timestampMillis: Long get() = timestamp?.toDate()?.time ?: 0L
}
