package com.calvara.parentapp.ui.screens.screentime

import java.util.Date

/**
 * Screen Time UI state.
 */
data class ScreenTimeState(
    val isLoading: Boolean = true,
    val selectedDate: Date = Date(),

    // Usage
    val totalScreenTimeMs: Long = 0,
    val appBreakdown: Map<String, Long> = emptyMap(),
    val appLabels: Map<String, String> = emptyMap(),
    val appIcons: Map<String, String> = emptyMap(),

    // Limits
    val dailyLimitMs: Long? = null,
    val isDeviceLocked: Boolean = false,
    val remoteUnlockTarget: String? = null,
    val remoteUnlockTargetLabel: String? = null,  // Display name of the unlock target
    val remoteUnlockExpiry: Long = 0L,
    val blockedApps: List<String> = emptyList(),
    val whitelistedApps: List<String> = emptyList(),
    val appLimitsMs: Map<String, Long> = emptyMap(),

    // Historical
    val weeklyUsage: Map<String, Long> = emptyMap(),

    // Sync state
    val isSyncing: Boolean = false,
    val lastUpdated: Date? = null,
    val error: String? = null
)
