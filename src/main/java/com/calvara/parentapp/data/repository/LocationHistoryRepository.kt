/*
 * Reads a child's location history from Firestore, either as trip summaries or as raw GPS points
 * within a time window. Each suspend function builds a query under the telemetry/location
 * document, awaits it and maps the documents to model objects. On any exception it logs and
 * returns an empty list, so an empty result can mean either no data or a failed read.
 */
package com.calvara.parentapp.data.repository

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.calvara.parentapp.data.model.LocationHistoryLog
import com.calvara.parentapp.data.model.Trip
import java.util.Date
import kotlinx.coroutines.tasks.await

class LocationHistoryRepository {

    private val db = FirebaseFirestore.getInstance()

    /** Fetch all trips for [childId] from telemetry/location/trips, newest first. */
    suspend fun getTrips(childId: String): List<Trip> {
        return try {
            val snapshot = db.collection("telemetry").document("location")
                .collection("trips")
                .whereEqualTo("childId", childId)
                .orderBy("start", Query.Direction.DESCENDING)
                .get().await()
            // The document ID replaces any id value read from the fields, and documents that fail
            // to convert are dropped.
            snapshot.documents.mapNotNull { doc ->
                doc.toObject(Trip::class.java)?.copy(id = doc.id)
            }
        } catch (e: Exception) {
            Log.e("LocationHistoryRepo", "Failed to fetch trips: ${e.message}")
            emptyList()
        }
    }

    /** Raw points from telemetry/location/records/{childId}/points between [startMs] and [endMs], oldest first. */
    suspend fun getRawPoints(
        childId: String,
        startMs: Long,
        endMs: Long
    ): List<LocationHistoryLog> {
        return try {
            // Millisecond bounds become Timestamps so they compare with the stored timestamp
            // field, and both ends are inclusive.
            val startTs = Timestamp(Date(startMs))
            val endTs   = Timestamp(Date(endMs))
            val snapshot = db.collection("telemetry").document("location")
                .collection("records").document(childId)
                .collection("points")
                .whereGreaterThanOrEqualTo("timestamp", startTs)
                .whereLessThanOrEqualTo("timestamp", endTs)
                .orderBy("timestamp", Query.Direction.ASCENDING)
                .get().await()
            snapshot.documents.mapNotNull { doc ->
                val lat = doc.getDouble("latitude") ?: 0.0
                val lng = doc.getDouble("longitude") ?: 0.0
                val ts  = doc.getTimestamp("timestamp")
                val spd = doc.getDouble("speedKmh") ?: 0.0
                // A missing coordinate defaults to 0.0 and is then rejected, so a real point with
                // latitude 0.0 is skipped too; a missing speed becomes 0.0 and ts may be null.
                if (lat != 0.0 && lng != 0.0)
                    LocationHistoryLog(timestamp = ts, latitude = lat, longitude = lng, speedKmh = spd)
                else null
            }
        } catch (e: Exception) {
            Log.e("LocationHistoryRepo", "Failed to fetch raw points: ${e.message}")
            emptyList()
        }
    }
}
