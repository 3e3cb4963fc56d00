/*
 * Holds a plan tier, payment status, optional expiry and feature list, defaulting to BASIC and
 * ACTIVE.
 */
package com.calvara.parentapp.data.model

import com.google.firebase.Timestamp

data class Subscription(
    val planTier: String = "BASIC",
    val paymentStatus: String = "ACTIVE",
    val expiryDate: Timestamp? = null,
    val features: List<String> = emptyList()
)
