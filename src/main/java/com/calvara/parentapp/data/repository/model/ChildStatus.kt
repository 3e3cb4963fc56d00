/*
 * Device status record whose defaults are offline, battery 0, unlocked, and an empty location map.
 */
package com.calvara.parentapp.data.repository.model

import java.util.Date

data class ChildStatus(
    val online: Boolean = false,
    val lastHeartbeat: Date? = null,
    val battery: Int = 0,
    val isDeviceLocked: Boolean = false,
    val currentLocation: Map<String, Double> = emptyMap()
)
