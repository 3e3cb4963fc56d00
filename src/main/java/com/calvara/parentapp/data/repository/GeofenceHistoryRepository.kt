package com.calvara.parentapp.data.repository

import android.util.Log
import com.google.firebase.firestore.FirebaseFirestore
import com.calvara.parentapp.data.model.GeofenceLog
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.Flow

// ============================================================
// GEOFENCE HISTORY REPOSITORY
// Layer: Data
// Reads from: telemetry/geofences/visits/{visitId}
// ============================================================

class GeofenceHistoryRepository() {

    private val db = FirebaseFirestore.getInstance()

    /**
     * Returns a real-time Flow of geofence logs for [childId],
     * sorted newest-first. Each emission is a fresh snapshot of all
     * visits present in Firestore — naturally deduplicated by document ID.
     *
     * Collection: telemetry/geofences/visits
     * Field:      childId == <childId>
     */
    fun getGeofenceLogs(childId: String): Flow<List<GeofenceLog>> = callbackFlow {

        if (childId.isEmpty()) {
            // No child linked — emit empty and wait for the collector to stop, nothing to query
            trySend(emptyList())
            // callbackFlow needs awaitClose before the block returns; without it the flow fails
            // instead of staying open.
            awaitClose {}
            return@callbackFlow
        }

        val listener = db
            .collection("telemetry")
            .document("geofences")
            .collection("visits")
            .whereEqualTo("childId", childId)
            .addSnapshotListener { snapshot, error ->

                if (error != null) {
                    Log.e("GeofenceHistoryRepo", "Firestore error: ${error.message}")
                    // Emits an empty list on error so collectors clear old visits instead of
                    // keeping stale ones; the listener stays attached and the flow stays open.
                    trySend(emptyList())
                    return@addSnapshotListener
                }

                // A null snapshot without an error is ignored, so the last emitted list stands.
                if (snapshot == null) return@addSnapshotListener

                val logs = snapshot.documents
                    .mapNotNull { doc ->
                        try {
                            // The id always comes from the document key, replacing any id stored
                            // in the fields.
                            doc.toObject(GeofenceLog::class.java)?.copy(id = doc.id)
                        } catch (e: Exception) {
                            Log.e(
                                "GeofenceHistoryRepo",
                                "Failed to parse doc ${doc.id}: ${e.message}"
                            )
                            // A document that fails to parse is dropped, so one bad record cannot
                            // hide the rest.
                            null
                        }
                    }
                    .sortedByDescending { it.resolvedTimestampMillis }

                Log.d(
                    "GeofenceHistoryRepo",
                    "Loaded ${logs.size} visits for child $childId"
                )

                trySend(logs)
            }

        // When the Flow collector is cancelled, remove the Firestore listener
        awaitClose { listener.remove() }
    }
}
