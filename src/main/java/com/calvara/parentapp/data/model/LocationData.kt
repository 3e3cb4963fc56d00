package com.calvara.parentapp.data.model

import com.google.firebase.database.PropertyName

/**
 * Location Data
 */
data class LocationData(
    @get:PropertyName("lat") @set:PropertyName("lat")
    var latitude: Double = 0.0,

    @get:PropertyName("lng") @set:PropertyName("lng")
    var longitude: Double = 0.0,

    var timestamp: Long = 0L,

    var batteryLevel: Int = -1,

    @get:PropertyName("charging") @set:PropertyName("charging")
    var isCharging: Boolean = false,

    @get:PropertyName("sos") @set:PropertyName("sos")
    var isSOS: Boolean = false,

    var bearing: Float = 0f,

    var provider: String = "",

    var status: String = "",

    var activity: String = "stationary"
)
