/*
 * Holds report scheduling settings: a frequency defaulting to 7, plus three optional timestamps.
 */
package com.calvara.parentapp.data.repository

import com.google.firebase.Timestamp

data class ReportSettings(
    val frequency: Int = 7,
    val nextReportDate: Timestamp? = null,
    val lastReportDate: Timestamp? = null,
    val updatedAt: Timestamp? = null
)
