/*
 * Holds one child's access request for a target, with type, status, reason and optional timestamp.
 */
package com.calvara.parentapp.ui.screens.accesscontrol

import java.util.Date

data class AccessRequest(
    val id: String,
    val childId: String,
    val target: String,
    val targetName: String,
    val type: String,
    val status: String,
    val reason: String,
    val timestamp: Date?
)
