/*
 * Pairing record linking a parent id to an optional child id.
 */
package com.calvara.parentapp.data.repository.model

import com.google.firebase.firestore.ServerTimestamp
import java.util.Date

data class PairingCode(
    val parentId: String = "",
    val childId: String? = null,
    @ServerTimestamp val createdAt: Date? = null,
    val expiresAt: Date? = null,
    val used: Boolean = false
)
