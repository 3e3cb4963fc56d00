/*
 * Holds the inputs for one child's report. Times are in milliseconds, and the period defaults to
 * seven days.
 */
package com.calvara.parentapp.ui.screens.reports

data class ReportData(
    val childName: String,
    val totalScreenTimeMs: Long,
    val dailyLimitMs: Long,
    val sosCount: Int,
    val geofenceExits: Int,
    val blockedSites: Int,
    val youtubeVideos: Int,
    val webEvents: Int,
    val periodDays: Int = 7
)
