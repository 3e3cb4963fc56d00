/*
 * Exposes the signed-in parent's subscription as a StateFlow that updates live. Construction
 * launches an IO coroutine that queries the parent's active PARENT membership records. It then
 * switches to the main thread to attach a Firestore snapshot listener on the subscription record
 * keyed by the parent's uid. Each snapshot replaces the flow's value, deriving features from the
 * plan tier when the stored list is empty. onCleared cancels the coroutine and removes the
 * listener.
 */
package com.calvara.parentapp.ui.screens.subscription

import androidx.lifecycle.ViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.calvara.parentapp.data.model.Subscription
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.tasks.await

class SubscriptionViewModel : ViewModel() {
    /**
     * Holds a default Subscription() until the first snapshot arrives, and keeps it when no user
     * is signed in or the query fails.
     */
    private val _currentPlan = MutableStateFlow(Subscription())
    val currentPlan: StateFlow<Subscription> = _currentPlan.asStateFlow()
    
    private var job: Job? = null
    private var listenerRegistration: ListenerRegistration? = null

    init {
        fetchSubscription()
    }

    private fun fetchSubscription() {
        // With no signed-in user nothing is queried, job stays null and onCleared has nothing to
        // cancel.
        val parentId = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val db = FirebaseFirestore.getInstance()
        
        // This scope is not tied to the ViewModel, so the job is stored for onCleared to cancel
        // explicitly.
        job = CoroutineScope(Dispatchers.IO).launch {
            try {
                // Fetch family IDs first
                val parentMembersSnap = db.collection("identity").document("memberships").collection("records")
                    .whereEqualTo("userId", parentId)
                    .whereEqualTo("role", "PARENT")
                    .whereEqualTo("status", "ACTIVE")
                    .get().await()
                    
                val familyIds = ArrayList<String>()
                parentMembersSnap.documents.forEach { doc ->
                    val fId = doc.getString("familyId")
                    if (fId != null) familyIds.add(fId)
                }
                
                // The subscription document is keyed by the parent's user id
                val targetId = parentId
                
                // Firestore runs snapshot callbacks on the main thread by default, so _currentPlan
                // is written from there.
                withContext(Dispatchers.Main) {
                    // Start real-time listener for the document
                    listenerRegistration = db.collection("identity").document("subscriptions").collection("records")
                        .document(targetId)
                        .addSnapshotListener { snapshot, error ->
                            if (error != null) {
                                // Listener errors are ignored, so the last emitted plan stays
                                // visible.
                                return@addSnapshotListener
                            }
                            
                            if (snapshot != null && snapshot.exists()) {
                                val sub = snapshot.toObject(Subscription::class.java)
                                if (sub != null) {
                                    // Derive features if empty based on planTier
                                    val finalFeatures = if (sub.features.isNotEmpty()) {
                                        sub.features
                                    } else {
                                        // A PREMIUM record with no features gets five feature
                                        // keys, STANDARD gets three, and any other tier gets none.
                                        when(sub.planTier) {
                                            "PREMIUM" -> listOf("pdf_reports", "unlimited_geofencing", "real_time_tracking", "advanced_analytics", "sos_alerts")
                                            "STANDARD" -> listOf("unlimited_geofencing", "real_time_tracking", "sos_alerts")
                                            else -> emptyList()
                                        }
                                    }
                                    // copy keeps every other stored field and replaces only
                                    // features.
                                    _currentPlan.value = sub.copy(features = finalFeatures)
                                }
                            } else {
                                // Fallback if document doesn't exist
                                _currentPlan.value = Subscription("BASIC", "ACTIVE", features = emptyList())
                            }
                        }
                }
            } catch (e: Exception) {
                // A failed query only logs, so no listener is attached and the default plan
                // remains.
                e.printStackTrace()
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        job?.cancel()
        // The listener lives outside the coroutine, so cancelling the job alone would leave it
        // running.
        listenerRegistration?.remove()
    }
}
