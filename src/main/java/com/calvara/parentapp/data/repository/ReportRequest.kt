/*
 * Gives the shape that request documents are mapped into, plus the status strings that are written
 * and compared. Every property has a default, which gives toObject its no-argument constructor.
 */
package com.calvara.parentapp.data.repository

import com.google.firebase.Timestamp

// ── Data classes ──────────────────────────────────────────────────────────────

data class ReportRequest(
    val requestedBy: String = "",
    val childId: String = "",
    val status: String = STATUS_PENDING,
    val requestedAt: Timestamp? = null,
    val processedAt: Timestamp? = null,
    val errorMessage: String? = null,
    val reportUrl: String? = null
) {
    /**
     * createReportRequest writes only STATUS_PENDING. No code shown here sets the other three
     * values.
     */
    companion object {
        const val STATUS_PENDING    = "pending"
        const val STATUS_PROCESSING = "processing"
        const val STATUS_COMPLETED  = "completed"
        const val STATUS_FAILED     = "failed"
    }
}
