/*
 * Holds one geofence transition record for a zone, child and family, and works out its event time
 * and whether it counts as an entry.
 */
package com.calvara.parentapp.data.model

import com.google.firebase.Timestamp

data class GeofenceLog(
    val id: String = "",
    val zoneId: String = "",
    val zoneName: String = "",
    val transitionType: String = "",
    val status: String = "ACTIVE",
    val entryTime: Timestamp? = null,
    val exitTime: Timestamp? = null,
    val timestamp: Timestamp? = null,
    val timestampMillis: Long = 0,
    val childId: String = "",
    val familyId: String = ""
) {
    /**
     * Takes the first usable time in order: positive timestampMillis, then timestamp, entryTime,
     * exitTime. For example, millis 0 with only exitTime set gives the exit time; with nothing set
     * it gives 0.
     */
    val resolvedTimestampMillis: Long
        get() = when {
            timestampMillis > 0 -> timestampMillis
            timestamp != null -> timestamp.toDate().time
            entryTime != null -> entryTime.toDate().time
            exitTime != null -> exitTime.toDate().time
            else -> 0
        }

    /**
     * An explicit ENTRY always wins. Otherwise a non-EXIT type with ACTIVE status counts, so a
     * blank type with the default status is an entry.
     */
    fun isEntry(): Boolean {
        return transitionType.equals("ENTRY", ignoreCase = true) || 
               (!transitionType.equals("EXIT", ignoreCase = true) && status.equals("ACTIVE", ignoreCase = true))
    }
}
