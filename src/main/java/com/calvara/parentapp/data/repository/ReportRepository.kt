/*
 * Reads and writes a child's report settings and report requests in Firestore under
 * operations/reports/records/{childId}. The write methods are suspend functions that await the
 * Firestore task, so a failed write reaches the caller as an exception. The read methods return
 * cold callbackFlows that attach a snapshot listener when collected and detach it when the
 * collector stops. Both flows log a listener error and emit a fallback value (null or an empty
 * list) rather than closing. The Firestore and auth instances are the only state shared between
 * calls.
 */
package com.calvara.parentapp.data.repository

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Calendar
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

/**
 * Handles all Firestore operations for the report backend flow.
 *
 * ── Firestore paths ───────────────────────────────────────────────────────────
 * 
 * Settings:
 *   /operations/reports/records/{childId}/settings/config
 *
 * Requests:
 *   /operations/reports/records/{childId}/requests/{requestId}
 */
class ReportRepository(
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    /**
     * Used only by createReportRequest, to stamp requestedBy with the signed-in user's uid.
     */
    private val auth = FirebaseAuth.getInstance()

    // ── Settings ──────────────────────────────────────────────────────────────

    /** Save the report frequency (7 / 15 / 30 days) and compute first report date */
    suspend fun saveReportSettings(childId: String, frequencyDays: Int) {
        // Any other value throws IllegalArgumentException before anything is written.
        require(frequencyDays in listOf(7, 15, 30))
        // The date is local device time moved forward by the frequency and then cut to midnight,
        // so with 15 at mid-afternoon nextReportDate becomes 00:00:00.000 fifteen days later.
        val cal = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, frequencyDays)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Merge keeps any other fields already in the config document. updatedAt comes from the
        // server clock, while nextReportDate comes from the device clock.
        db.collection("operations")
            .document("reports")
            .collection("records")
            .document(childId)
            .collection("settings")
            .document("config")
            .set(
                mapOf(
                    "frequency"      to frequencyDays,
                    "nextReportDate" to Timestamp(cal.time),
                    "updatedAt"      to FieldValue.serverTimestamp()
                ),
                com.google.firebase.firestore.SetOptions.merge()
            )
            .await()
    }

    /** Real-time stream of report settings for a child — null if not yet set */
    fun observeReportSettings(childId: String): Flow<ReportSettings?> = callbackFlow {
        val reg = db.collection("operations")
            .document("reports")
            .collection("records")
            .document(childId)
            .collection("settings")
            .document("config")
            .addSnapshotListener { snap, err ->
                if (err != null) {
                    Log.e("ReportRepository", "observeReportSettings error: ${err.message}")
                    // Errors emit null, the same as a missing document, and the flow stays open.
                    trySend(null)
                    return@addSnapshotListener
                }
                // toObject yields null when the config document does not exist yet.
                trySend(snap?.toObject(ReportSettings::class.java))
            }
        // Suspends until the collector cancels, then removes the listener so it stops receiving
        // snapshots.
        awaitClose { reg.remove() }
    }

    // ── Requests ──────────────────────────────────────────────────────────────

    /**
     * Creates a new report request in Firestore with status = "pending".
     * Returns the new document ID.
     */
    suspend fun createReportRequest(childId: String, periodDays: Int): String {
        // The same 7/15/30 rule as the settings applies here, and the check runs before the auth
        // lookup.
        require(periodDays in listOf(7, 15, 30))
        // With no signed-in user, requestedBy is stored as an empty string.
        val parentId = auth.currentUser?.uid ?: ""
        // add() creates a randomly generated document ID. processedAt, errorMessage and reportUrl
        // are written as explicit nulls, so the fields exist from creation.
        val ref = db.collection("operations")
            .document("reports")
            .collection("records")
            .document(childId)
            .collection("requests")
            .add(
                mapOf(
                    "requestedBy" to parentId,
                    "childId"     to childId,
                    "periodDays"  to periodDays,
                    "status"      to ReportRequest.STATUS_PENDING,
                    "requestedAt" to FieldValue.serverTimestamp(),
                    "processedAt" to null,
                    "errorMessage" to null,
                    "reportUrl"   to null
                )
            )
            .await()
        return ref.id
    }

    /**
     * Real-time stream of all report requests for a child, newest first.
     */
    fun observeReportRequests(childId: String): Flow<List<ReportRequest>> = callbackFlow {
        val reg = db.collection("operations")
            .document("reports")
            .collection("records")
            .document(childId)
            .collection("requests")
            .addSnapshotListener { snaps, err ->
                if (err != null) {
                    Log.e("ReportRepository", "observeReportRequests error: ${err.message}")
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                // Sorting happens on the client. A document whose requestedAt reads as null, such
                // as a server timestamp not yet resolved, ranks as 0 and falls to the end.
                val list = snaps?.documents
                    ?.mapNotNull { it.toObject(ReportRequest::class.java) }
                    ?.sortedByDescending { it.requestedAt?.seconds ?: 0L }
                    ?: emptyList()
                trySend(list)
            }
        awaitClose { reg.remove() }
    }
}
