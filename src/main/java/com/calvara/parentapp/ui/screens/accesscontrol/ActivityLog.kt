package com.calvara.parentapp.ui.screens.accesscontrol

import java.util.Date

// Data Models
data class ActivityLog(
    val id: String,
    val type: ActivityType,
    val title: String,
    val subtitle: String,
    val url: String,
    val isSearch: Boolean,
    val isBlocked: Boolean,
    val timestamp: Date?
)
