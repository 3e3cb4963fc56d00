package com.calvara.parentapp.data.repository

import android.content.Context
import android.location.Geocoder
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.calvara.parentapp.data.model.LocationData
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.Flow

class LiveTrackingRepository(private val context: Context) {

    private val database: FirebaseDatabase = FirebaseDatabase.getInstance() // RTDB for live updates

    /**
     * The locale is fixed when the repository is created.
     */
    private val geocoder = Geocoder(context, Locale.getDefault())

    /**
     * Listens to the shared location for a specific device ID in real-time
     */
    fun getLocationUpdates(childId: String): Flow<LocationData?> = callbackFlow {
        val ref = database.getReference("live_location").child(childId)

        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A missing node yields null, which is emitted so collectors can show that no
                // location is shared.
                val location = snapshot.getValue(LocationData::class.java)
                trySend(location)
            }

            // The listener gets no further updates after an error, so the flow is closed and its
            // collectors stop waiting.
            override fun onCancelled(error: DatabaseError) {
                android.util.Log.e("LiveTracking", "Database error: ${error.message}")
                close()
            }
        }
        ref.addValueEventListener(listener)
        awaitClose { ref.removeEventListener(listener) }
    }

    /**
     * Converts Lat/Long to a readable street address (Reverse Geocoding).
     * The geocoder lookup is limited to 2 seconds; on timeout, no result
     * or an error, null is returned.
     */
    suspend fun getAddressFromLocation(lat: Double, lng: Double): String? =
        withContext(Dispatchers.IO) {
            try {
                // 2-second timeout on the geocoder lookup
                val addresses = withTimeoutOrNull(2_000L) {
                    @Suppress("DEPRECATION")
                    geocoder.getFromLocation(lat, lng, 1)
                }

                // A timeout leaves addresses null, so it ends here like an empty result.
                if (!addresses.isNullOrEmpty()) {
                    val a = addresses[0]
                    val parts = listOfNotNull(
                        a.thoroughfare,   // street
                        a.subLocality,    // neighbourhood
                        a.locality        // city
                    )
                    // Joins only the parts present, e.g. null street, null neighbourhood and city
                    // "Springfield" gives "Springfield"; when all three are null the first full
                    // address line is used, which can itself be null.
                    parts.joinToString(", ").ifEmpty { a.getAddressLine(0) }
                } else {
                    null
                }
            } catch (e: Exception) {
                android.util.Log.e("LiveTracking", "Geocoder error", e)
                null
            }
        }
}
