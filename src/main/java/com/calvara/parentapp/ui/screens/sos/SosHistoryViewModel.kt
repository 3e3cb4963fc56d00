/*
 * Loads one child's SOS alert history from Firestore and exposes it as read-only state flows for
 * the alert list, loading flag, error text and child name. fetchSosHistory first requests the
 * child's name from one document path and falls back to a second path. It then attaches a
 * real-time listener on that child's alerts subcollection, turning each snapshot into SosAlert
 * objects sorted newest first. Only one alerts listener is held at a time: each new call removes
 * the previous one, and onCleared removes the last.
 */
package com.calvara.parentapp.ui.screens.sos

import android.util.Log
import androidx.lifecycle.ViewModel
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.calvara.parentapp.data.model.SosAlert
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SosHistoryViewModel : ViewModel() {

    private val firestore = FirebaseFirestore.getInstance()

    private val _alerts = MutableStateFlow<List<SosAlert>>(emptyList())
    val alerts: StateFlow<List<SosAlert>> = _alerts.asStateFlow()

    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    // null = no error; non-null = human-readable error string
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _childName = MutableStateFlow("")
    val childName: StateFlow<String> = _childName.asStateFlow()

    /**
     * Held so the live alerts query can be detached, both on a later fetch and when the ViewModel
     * is cleared.
     */
    private var listenerRegistration: ListenerRegistration? = null

    /**
     * An empty childId only clears the loading flag and queries nothing, so alerts and childName
     * keep their previous values.
     */
    fun fetchSosHistory(childId: String) {
        if (childId.isEmpty()) {
            _loading.value = false
            return
        }

        _loading.value = true
        _error.value = null

        // 1. Fetch child display name
        firestore.collection("identity")
            .document("users")
            .collection("records")
            .document(childId)
            .get()
            .addOnSuccessListener { doc ->
                if (doc.exists()) {
                    // A record without a "name" field sets the name to an empty string.
                    _childName.value = doc.getString("name") ?: ""
                } else {
                    // Only reached when the first record does not exist. No failure listener is
                    // attached to either get, so a failed read leaves childName unchanged.
                    firestore.collection("users").document(childId).get()
                        .addOnSuccessListener { fallbackDoc ->
                            if (fallbackDoc.exists()) {
                                _childName.value = fallbackDoc.getString("name") ?: ""
                            }
                        }
                }
            }

        // 2. Real-time listener on sosAlerts/{childId}/alerts
        //    Uses addSnapshotListener so new alerts appear instantly.
        listenerRegistration?.remove()
        // Firestore invokes this callback once with the current contents and again on every
        // change, until the registration is removed.
        listenerRegistration = firestore
            .collection("sosAlerts")
            .document(childId)
            .collection("alerts")
            .addSnapshotListener { snapshot, exception ->
                _loading.value = false

                if (exception != null) {
                    Log.e(TAG, "Firestore error loading SOS alerts: ${exception.message} (code=${exception.code})")
                    _error.value = "Could not load SOS history: ${exception.message}"
                    // On error, the previously loaded list stays in place and only the error text
                    // changes.
                    return@addSnapshotListener
                }

                if (snapshot == null) {
                    _alerts.value = emptyList()
                    return@addSnapshotListener
                }

                // Each field is read with typed getters inside try/catch, so a wrong stored type
                // falls through to the next getter instead of failing. A document that still
                // throws is logged and dropped by mapNotNull. Alerts with no readable timestamp
                // get 0 and sort last.
                val parsed: List<SosAlert> = snapshot.documents.mapNotNull { doc ->
                    try {
                        // The timestamp may be stored as a Timestamp or as a plain Long;
                        // try both types in order, falling back to 0.
                        val timestamp: Long = try {
                            doc.getTimestamp("timestamp")?.toDate()?.time
                        } catch (_: Exception) { null }
                            ?: try { doc.getLong("timestamp") } catch (_: Exception) { null }
                            ?: 0L

                        // A coordinate stored as a whole number is read through getLong and
                        // widened, for example 45 becomes 45.0. A missing coordinate becomes 0.0.
                        val latitude: Double = try { doc.getDouble("latitude") }
                            catch (_: Exception) { null }
                            ?: try { doc.getLong("latitude")?.toDouble() }
                                catch (_: Exception) { null }
                            ?: 0.0

                        val longitude: Double = try { doc.getDouble("longitude") }
                            catch (_: Exception) { null }
                            ?: try { doc.getLong("longitude")?.toDouble() }
                                catch (_: Exception) { null }
                            ?: 0.0

                        // A missing status defaults to "TRIGGERED", and address stays null when
                        // absent.
                        SosAlert(
                            id = doc.id,
                            timestamp = timestamp,
                            status = doc.getString("status") ?: "TRIGGERED",
                            latitude = latitude,
                            longitude = longitude,
                            address = doc.getString("address")
                        )
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to parse alert doc ${doc.id}", e)
                        null
                    }
                }.sortedByDescending { it.timestamp }

                Log.d(TAG, "Loaded ${parsed.size} SOS alerts for child $childId")
                // Each snapshot replaces the whole list rather than merging into it.
                _alerts.value = parsed
            }
    }

    override fun onCleared() {
        super.onCleared()
        // Detaching here stops snapshot callbacks from writing to the flows after the ViewModel is
        // gone.
        listenerRegistration?.remove()
        listenerRegistration = null
    }

    companion object {
        private const val TAG = "SosHistoryViewModel"
    }
}
