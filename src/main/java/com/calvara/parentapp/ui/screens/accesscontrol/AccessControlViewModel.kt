/*
 * Mirrors one child's access-control settings, pending unlock requests and recent browser history
 * from Firestore into StateFlows, and writes the parent's changes back. loadData detaches the
 * previous child's listeners and cancels its history fetch. It then attaches two snapshot
 * listeners, one for the child's config document and one for the command queue, and launches a
 * one-time history query whose size depends on the parent's plan tier. The write methods change
 * the same config and queue documents the listeners watch. Their results reach the flows through
 * those listeners rather than by setting the flows directly.
 */
package com.calvara.parentapp.ui.screens.accesscontrol

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.net.URLDecoder

/**
 * Holds state for one child at a time, the child passed to the latest loadData call. Reads and
 * writes share the path control/configs/records/{childId}.
 */
class AccessControlViewModel : ViewModel() {
    private val firestore = FirebaseFirestore.getInstance()

    /**
     * Replaced as a whole list on each successful history fetch and left unchanged when a fetch
     * fails.
     */
    private val _history = MutableStateFlow<List<ActivityLog>>(emptyList())
    val history: StateFlow<List<ActivityLog>> = _history

    /**
     * The four config flows below are all set from the same config snapshot. They reset together
     * to empty, null or 0 when that document is missing.
     */
    private val _blockedSites = MutableStateFlow<List<String>>(emptyList())
    val blockedSites: StateFlow<List<String>> = _blockedSites

    private val _overridePin = MutableStateFlow<String?>(null)
    val overridePin: StateFlow<String?> = _overridePin

    /**
     * Only requests that are still pending, newest first.
     */
    private val _accessRequests = MutableStateFlow<List<AccessRequest>>(emptyList())
    val accessRequests: StateFlow<List<AccessRequest>> = _accessRequests

    private val _remoteUnlockTarget = MutableStateFlow<String?>(null)
    val remoteUnlockTarget: StateFlow<String?> = _remoteUnlockTarget

    /**
     * Epoch milliseconds; 0 means no expiry is stored.
     */
    private val _remoteUnlockExpiry = MutableStateFlow<Long>(0L)
    val remoteUnlockExpiry: StateFlow<Long> = _remoteUnlockExpiry

    // The listeners and history fetch of the child last loaded, ended by the next load; the
    // listeners are also removed when cleared.
    private var configRegistration: ListenerRegistration? = null
    private var queueRegistration: ListenerRegistration? = null
    private var historyJob: Job? = null

    /**
     * Call again whenever the child changes. The flows are not cleared here, so the previous
     * child's values stay visible until the new listeners deliver their first snapshot.
     */
    fun loadData(childId: String) {
        // Detaching before reattaching stops the old child's callbacks from writing into the
        // shared flows. Cancelling the old job keeps a late history result from overwriting the
        // new child's history.
        configRegistration?.remove()
        queueRegistration?.remove()
        historyJob?.cancel()
        // Listen to control sites settings
        configRegistration = firestore.collection("control")
            .document("configs")
            .collection("records")
            .document(childId)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    // On a listener error the config shown is kept, not cleared.
                    Log.e("AccessControlViewModel", "Firestore config listener error for childId: $childId", error)
                    return@addSnapshotListener
                }
                if (snapshot != null && snapshot.exists()) {
                    @Suppress("UNCHECKED_CAST")
                    val sites = (snapshot.get("blockedSites") as? List<String>) ?: emptyList()
                    _blockedSites.value = sites
                    _overridePin.value = snapshot.getString("overridePin")
                    _remoteUnlockTarget.value = snapshot.getString("remoteUnlockTarget")
                    // getLong gives null for a missing field, which is stored as 0.
                    _remoteUnlockExpiry.value = snapshot.getLong("remoteUnlockExpiry") ?: 0L
                } else {
                    _blockedSites.value = emptyList()
                    _overridePin.value = null
                    _remoteUnlockTarget.value = null
                    _remoteUnlockExpiry.value = 0L
                }
            }

        // Listen to access unlock requests
        queueRegistration = firestore.collection("control")
            .document("commands")
            .collection("records")
            .document(childId)
            .collection("queue")
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    Log.e("AccessControlViewModel", "Firestore queue listener error for childId: $childId", error)
                    return@addSnapshotListener
                }
                if (snapshot != null) {
                    Log.d("AccessControlViewModel", "Queue snapshot size: ${snapshot.size()} for childId: $childId")
                    // A document is kept only if commandType is ACCESS_REQUEST and status is
                    // PENDING, ignoring case. Once handleRequest sets the status to SUCCESS or
                    // FAILED, the next snapshot drops that request from the list.
                    val reqs = snapshot.documents.mapNotNull { doc ->
                        Log.d("AccessControlViewModel", "Parsing Queue doc ID: ${doc.id}, data: ${doc.data}")
                        val commandType = doc.getString("commandType") ?: ""
                        val status = doc.getString("status") ?: ""
                        if (!commandType.equals("ACCESS_REQUEST", ignoreCase = true) || !status.equals("PENDING", ignoreCase = true)) {
                            return@mapNotNull null
                        }
                        @Suppress("UNCHECKED_CAST")
                        val payload = doc.get("payload") as? Map<String, Any> ?: run {
                            Log.e("AccessControlViewModel", "Payload is null or not a Map for doc ID: ${doc.id}")
                            return@mapNotNull null
                        }
                        // Missing payload fields become empty strings, and a missing type becomes
                        // "APP".
                        AccessRequest(
                            id = doc.id,
                            childId = childId,
                            target = payload["target"] as? String ?: "",
                            targetName = payload["targetName"] as? String ?: "",
                            type = payload["type"] as? String ?: "APP",
                            status = status,
                            reason = payload["reason"] as? String ?: "",
                            timestamp = doc.getDate("createdAt")
                        )
                    }.sortedByDescending { it.timestamp?.time ?: 0L }
                    // Results are sorted by createdAt, newest first. A missing date counts as 0,
                    // so such requests sort last.
                    _accessRequests.value = reqs
                } else {
                    // A null snapshot without an error leaves the current list unchanged.
                    Log.d("AccessControlViewModel", "Queue snapshot is null for childId: $childId")
                }
            }

        // Fetch premium retention limit and fetch web history logs from webActivity telemetry visits
        historyJob = viewModelScope.launch {
            try {
                // With no signed-in user, the subscription read is skipped and the limit stays at
                // 10.
                val parentId = FirebaseAuth.getInstance().currentUser?.uid
                var retentionLimit = 10L // Default tier
                
                if (parentId != null) {
                    val subDoc = firestore.collection("identity")
                        .document("subscriptions")
                        .collection("records")
                        .document(parentId)
                        .get().await()
                    
                    // The tier is matched exactly and is case-sensitive. PREMIUM gives 500,
                    // STANDARD gives 100, and any other value or a missing document keeps 10.
                    if (subDoc.exists() && subDoc.getString("planTier") == "PREMIUM") {
                        retentionLimit = 500L // Premium tier
                    } else if (subDoc.exists() && subDoc.getString("planTier") == "STANDARD") {
                        retentionLimit = 100L // Standard tier
                    }
                }

                val webSnapshot = firestore.collection("telemetry")
                    .document("webActivity")
                    .collection("visits")
                    .whereEqualTo("childId", childId)
                    .orderBy("timestamp", Query.Direction.DESCENDING)
                    .limit(retentionLimit)
                    .get()
                    .await()

                val logs = webSnapshot.documents.map { doc ->
                    val urlString = doc.getString("url") ?: ""
                    val title = doc.getString("title") ?: ""
                    val domain = doc.getString("domain") ?: ""
                    // A visit with no actionTaken counts as allowed.
                    val actionTaken = doc.getString("actionTaken") ?: "ALLOWED"
                    val isBlocked = actionTaken.equals("BLOCKED", ignoreCase = true)

                    val isSearch = title.contains("Search Query", ignoreCase = true) || urlString.contains("q=") || urlString.contains("/search")
                    
                    var displayTitle = if (isSearch) {
                        // A stored searchQuery takes priority. Otherwise the text from the first
                        // "q=" up to the next "&" is used, so "...?q=red+shoes&hl=en" gives
                        // "red+shoes".
                        doc.getString("searchQuery") ?: if (urlString.contains("q=")) {
                            urlString.substringAfter("q=").substringBefore("&")
                        } else {
                            ""
                        }
                    } else {
                        domain
                    }

                    if (isSearch) {
                        // Decoding also applies to a stored searchQuery. "red+shoes" becomes "red
                        // shoes". A malformed escape such as "%zz" throws, and the raw text is
                        // kept.
                        displayTitle = try {
                            URLDecoder.decode(displayTitle, "UTF-8")
                        } catch (e: Exception) {
                            displayTitle
                        }
                    }

                    // For example, a URL containing "/search" with no "q=" and no searchQuery
                    // leaves the title blank until this step.
                    if (isSearch && displayTitle.isBlank()) {
                        displayTitle = domain // Fall back to the domain when no query text is available
                    }

                    // For a non-search visit the title is the domain, which may be empty.
                    ActivityLog(
                        id = doc.id,
                        type = ActivityType.BROWSER,
                        title = displayTitle,
                        subtitle = when {
                            // subtitle holds a display label here. Search is checked first, so
                            // a blocked search is labelled "Search Query".
                            isSearch -> "Search Query"
                            isBlocked -> "Blocked Visit"
                            else -> "Web Page"
                        },
                        url = urlString,
                        isSearch = isSearch,
                        isBlocked = isBlocked,
                        timestamp = doc.getDate("timestamp")
                    )
                }
                // Any exception in the subscription read or the visit query lands in the catch
                // below, so the previous history is kept.
                _history.value = logs
            } catch (e: Exception) {
                Log.e("AccessControlViewModel", "Error loading history data from webActivity", e)
            }
        }
    }

    /**
     * The listeners are removed here. historyJob runs in viewModelScope, which is cancelled when
     * the ViewModel is cleared.
     */
    override fun onCleared() {
        configRegistration?.remove()
        queueRegistration?.remove()
        super.onCleared()
    }

    /**
     * The site is trimmed and lowercased, so "  Example.COM " is stored as "example.com". Blank
     * input is ignored.
     */
    fun addBlockedSite(childId: String, site: String) {
        val cleanSite = site.trim().lowercase()
        if (cleanSite.isEmpty()) return

        val docRef = firestore.collection("control").document("configs").collection("records").document(childId)
        // A transaction reads and rewrites the list in one step, so concurrent additions don't
        // overwrite each other. A site already in the list causes no write.
        firestore.runTransaction { transaction ->
            val snap = transaction.get(docRef)
            @Suppress("UNCHECKED_CAST")
            val current = (if (snap.exists()) snap.get("blockedSites") as? List<String> else null) ?: emptyList()
            if (!current.contains(cleanSite)) {
                val updated = current + cleanSite
                transaction.set(docRef, mapOf("blockedSites" to updated), SetOptions.merge())
            }
        }
    }

    /**
     * Unlike addBlockedSite, the site is not normalized, so it must match a stored entry exactly.
     * A missing document causes no write.
     */
    fun removeBlockedSite(childId: String, site: String) {
        val docRef = firestore.collection("control").document("configs").collection("records").document(childId)
        firestore.runTransaction { transaction ->
            val snap = transaction.get(docRef)
            if (snap.exists()) {
                @Suppress("UNCHECKED_CAST")
                val current = (snap.get("blockedSites") as? List<String>) ?: emptyList()
                if (current.contains(site)) {
                    // Every entry equal to the site is removed, not just the first.
                    val updated = current.filter { it != site }
                    transaction.set(docRef, mapOf("blockedSites" to updated), SetOptions.merge())
                }
            }
        }
    }

    /**
     * A null or blank pin deletes the field, which the config listener then reports as null. The
     * merged set creates the document if it is absent.
     */
    fun setOverridePin(childId: String, pin: String?) {
        val docRef = firestore.collection("control").document("configs").collection("records").document(childId)
        val updates = mapOf(
            "overridePin" to if (pin.isNullOrBlank()) FieldValue.delete() else pin
        )
        docRef.set(updates, SetOptions.merge())
    }

    /**
     * Clears the timed grant written by handleRequest. update changes only an existing document;
     * it does not create one.
     */
    fun revokeAccess(childId: String) {
        val docRef = firestore.collection("control").document("configs").collection("records").document(childId)
        val updates = mapOf(
            "remoteUnlockTarget" to FieldValue.delete(),
            "remoteUnlockTargetLabel" to FieldValue.delete(),
            "remoteUnlockExpiry" to FieldValue.delete()
        )
        docRef.update(updates)
    }

    /**
     * Each Firestore call here is started without waiting for it to finish, so the writes have no
     * guaranteed order between them.
     */
    fun handleRequest(
        requestId: String,
        childId: String,
        target: String,
        targetLabel: String,
        approve: Boolean,
        durationMillis: Long? = null
    ) {
        // 1. Mark the access request document as FAILED or SUCCESS in queue
        firestore.collection("control")
            .document("commands")
            .collection("records")
            .document(childId)
            .collection("queue")
            .document(requestId)
            .update("status", if (approve) "SUCCESS" else "FAILED")

        // A denied request only changes its queue status.
        if (approve) {
            // 2. Inject into control configs active override or clear lists
            val docRef = firestore.collection("control").document("configs").collection("records").document(childId)
            // A null duration means a permanent unblock. The target is removed from blockedSites
            // by exact match, and the app document named by the target is marked ALLOWED.
            if (durationMillis == null) {
                // Parent requested explicit permanent unblock. Cleanly remove from rules.
                removeBlockedSite(childId, target)
                
                // Also mark the target as allowed in the app-level restrictions
                firestore.collection("control")
                    .document("configs")
                    .collection("records")
                    .document(childId)
                    .collection("apps")
                    .document(target)
                    .set(mapOf("restrictions" to mapOf("status" to "ALLOWED")), SetOptions.merge())
            } else {
                // Issue a temporary unlocked grant
                val expiryTime = System.currentTimeMillis() + durationMillis
                // For example, durationMillis 3,600,000 (one hour) added to a now of 1,000,000
                // gives an expiry of 4,600,000 ms. A single target field means a new grant
                // replaces any earlier one.
                val updates = mapOf(
                    "remoteUnlockTarget" to target,
                    "remoteUnlockTargetLabel" to targetLabel,
                    "remoteUnlockExpiry" to expiryTime
                )
                // The merge keeps blockedSites and overridePin in place. The listener then updates
                // remoteUnlockTarget and remoteUnlockExpiry.
                docRef.set(updates, SetOptions.merge())
            }
        }
    }
}
