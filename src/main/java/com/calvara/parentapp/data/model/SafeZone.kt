/*
 * Describes a named circular zone by center and radius; the ids default to empty strings and the
 * radius to 100.
 */
package com.calvara.parentapp.data.model

data class SafeZone(
    val zoneId: String = "",
    val name: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val radius: Float = 100f,
    val createdAt: Long = System.currentTimeMillis(),
    val childId: String = "",
    val familyId: String = ""
)
