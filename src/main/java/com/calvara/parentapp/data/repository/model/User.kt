/*
 * User profile with identity fields, a role string defaulting to PARENT, a family link, an
 * embedded ChildStatus and push tokens.
 */
package com.calvara.parentapp.data.repository.model

import com.google.firebase.firestore.ServerTimestamp
import java.util.Date

data class User(
    val uid: String = "",
    val name: String = "",
    val email: String = "",
    val role: String = "PARENT",
    val phoneNumber: String = "",
    val familyId: String = "",
    val status: ChildStatus = ChildStatus(),
    val fcmTokens: List<String> = emptyList(),
    val isDeleted: Boolean = false,
    @ServerTimestamp val createdAt: Date? = null,
    val schemaVersion: Int = 4
)
