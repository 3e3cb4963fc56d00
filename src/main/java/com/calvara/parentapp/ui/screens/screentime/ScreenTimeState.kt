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
    val appUsageMap: Map<String, Long> = emptyMap(),
    val appNameMap: Map<String, String> = emptyMap(),
    val appIconMap: Map<String, String> = emptyMap(),

    // Limits
    val dailyLimitMs: Long? = null,
    val isDeviceLocked: Boolean = false,
    val remoteUnlockTarget: String? = null,
    val remoteUnlockTargetLabel: String? = null,  // Display name of the unlock target
    val remoteUnlockExpiry: Long = 0L,
    val blockedPackages: List<String> = emptyList(),
    val whitelistedPackages: List<String> = emptyList(),
    val appDailyLimits: Map<String, Long> = emptyMap(),

    // Historical
    val weeklyUsageMap: Map<String, Long> = emptyMap(),

    // Sync state
    val isSyncing: Boolean = false,
    val isChildOffline: Boolean = false,
    val lastSyncedAt: Date? = null,
    val errorMessage: String? = null
)
