/*
 * Holds one alert's time, position and status, which starts as TRIGGERED; the address may be null.
 */
package com.calvara.parentapp.data.model

data class SosAlert(
    val id: String = "",
    val timestamp: Long = 0L,
    val status: String = "TRIGGERED",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val address: String? = null
)
