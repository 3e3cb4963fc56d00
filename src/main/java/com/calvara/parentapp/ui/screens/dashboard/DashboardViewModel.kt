/*
 * Drives the parent dashboard. On creation it reads the signed-in parent's uid, loads the parent's
 * display name once and streams that parent's children from the repository. Each time a child is
 * selected, three live listeners are re-pointed at that child, each writing into its own
 * StateFlow: the newest SOS alert, a count of pending access requests and the Realtime Database
 * live location. Every listener handle is kept in a field so that the next selection, an empty
 * child list or onCleared can detach it. Deletion only reports success or failure, and the list
 * and selection change only when the children stream emits again.
 */
package com.calvara.parentapp.ui.screens.dashboard

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.calvara.parentapp.data.model.LocationData
import com.calvara.parentapp.data.model.SosAlert
import com.calvara.parentapp.data.repository.UserRepository
import com.calvara.parentapp.data.repository.model.User
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class DashboardViewModel(
    private val userRepository: UserRepository = UserRepository()
) : ViewModel() {

    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
    /**
     * Read once at construction. With no signed-in user it is null, both init fetches return at
     * once, and every flow keeps its initial value for the ViewModel's lifetime.
     */
    private val parentId: String? = auth.currentUser?.uid

    private val _childrenList = MutableStateFlow<List<User>>(emptyList())
    val childrenList: StateFlow<List<User>> = _childrenList.asStateFlow()

    private val _selectedChild = MutableStateFlow<User?>(null)
    val selectedChild: StateFlow<User?> = _selectedChild.asStateFlow()

    // Track delete operation result
    private val _deleteResult = MutableStateFlow<Boolean?>(null)
    /**
     * null means there is no result to show, and true or false is set after deleteChild finishes.
     * resetDeleteResult puts it back to null so the same outcome is not handled twice.
     */
    val deleteResult: StateFlow<Boolean?> = _deleteResult.asStateFlow()

    /**
     * Stays empty until the profile loads, and stays empty if the name is missing or blank.
     */
    private val _parentDisplayName = MutableStateFlow("")
    val parentDisplayName: StateFlow<String> = _parentDisplayName.asStateFlow()

    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
    private var sosListenerRegistration: ListenerRegistration? = null

    private val _activeSosAlert = MutableStateFlow<SosAlert?>(null)
    val activeSosAlert: StateFlow<SosAlert?> = _activeSosAlert.asStateFlow()


    private val _pendingRequestsCount = MutableStateFlow(0)
    val pendingRequestsCount: StateFlow<Int> = _pendingRequestsCount.asStateFlow()
    private var requestsListenerRegistration: ListenerRegistration? =
        null

    private val database: FirebaseDatabase = FirebaseDatabase.getInstance()
    /**
     * Kept together with locationReference, because the listener must be removed from the same
     * reference it was added to.
     */
    private var locationListener: ValueEventListener? = null
    private var locationReference: DatabaseReference? = null

    private val _selectedChildLocation = MutableStateFlow<LocationData?>(null)
    val selectedChildLocation: StateFlow<LocationData?> = _selectedChildLocation.asStateFlow()

    init {
        fetchChildren()
        fetchParentProfile()
    }

    private fun fetchParentProfile() {
        val uid = parentId ?: return
        viewModelScope.launch {
            val profile = userRepository.getUser(uid)
            // A missing or blank name leaves the previous value unchanged.
            profile?.name?.takeIf { it.isNotBlank() }?.let { _parentDisplayName.value = it }
        }
    }

    private fun fetchChildren() {
        val uid = parentId ?: return
        viewModelScope.launch {
            // collect suspends for as long as the flow keeps emitting, so this coroutine lives
            // until viewModelScope is cancelled.
            userRepository.getChildren(uid).collect { children ->
                _childrenList.value = children
                // Handles are both removed and set to null, so a later selection starts from a
                // clean state.
                if (children.isEmpty()) {
                    // All children deleted — clear the selection and its listeners
                    _selectedChild.value = null
                    _selectedChildLocation.value = null
                    _activeSosAlert.value = null
                    _pendingRequestsCount.value = 0
                    sosListenerRegistration?.remove()
                    sosListenerRegistration = null
                    requestsListenerRegistration?.remove()
                    requestsListenerRegistration = null
                    locationListener?.let { locationReference?.removeEventListener(it) }
                    locationListener = null
                    locationReference = null
                } else if (_selectedChild.value == null && children.isNotEmpty()) {
                    selectChild(children.first())
                } else if (_selectedChild.value != null) {
                    // If the currently selected child was the one deleted, select another
                    if (children.none { it.uid == _selectedChild.value?.uid }) {
                        // For example, if B was selected and the list is now [A, C], A is
                        // selected.
                        selectChild(children.first())
                    }
                }
            }
        }
    }

    /**
     * Each call replaces all three listeners, so selecting the same child again re-registers them
     * and briefly clears the location.
     */
    fun selectChild(child: User) {
        _selectedChild.value = child
        observeSosAlerts(child.uid)
        observePendingRequests(child.uid)
        observeChildLocation(child.uid)
    }

    private fun observeChildLocation(childId: String) {
        // Remove existing listener if any
        locationListener?.let { locationReference?.removeEventListener(it) }

        // Clears the value so the previous child's position is never shown for the new child
        // before its first snapshot arrives.
        _selectedChildLocation.value = null // Reset immediately

        locationReference = database.getReference("live_location").child(childId)
        locationListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A missing node maps to null, which clears the shown location.
                val location = snapshot.getValue(LocationData::class.java)
                _selectedChildLocation.value = location
            }

            override fun onCancelled(error: DatabaseError) {
                // Errors are only logged, and the last location value stays as it was.
                Log.e("DashboardViewModel", "Database error: ${error.message}")
            }
        }
        // The !! holds because locationListener was assigned just above.
        locationReference?.addValueEventListener(locationListener!!)
    }

    private fun observeSosAlerts(childId: String) {
        sosListenerRegistration?.remove()
        // Keeps only this child's newest SOS document, ordered by descending timestamp.
        sosListenerRegistration = firestore.collection("telemetry")
            .document("alerts")
            .collection("active")
            .whereEqualTo("childId", childId)
            .whereEqualTo("alertType", "SOS")
            .orderBy("timestamp", Query.Direction.DESCENDING)
            .limit(1)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    // On error the current alert value is left as it is.
                    Log.e("DashboardViewModel", "SOS alert listener error: ${error.message}")
                    return@addSnapshotListener
                }
                val doc = snapshot?.documents?.firstOrNull()
                if (doc != null) {
                    // Missing coordinates become 0.0.
                    val lat = doc.getDouble("latitude") ?: 0.0
                    val lng = doc.getDouble("longitude") ?: 0.0
                    // The status is always set to "TRIGGERED", whatever the document holds.
                    _activeSosAlert.value = SosAlert(
                        id = doc.id,
                        status = "TRIGGERED",
                        latitude = lat,
                        longitude = lng
                    )
                } else {
                    _activeSosAlert.value = null
                }
            }
    }

    /**
     * The children collection stops on its own when viewModelScope is cancelled, but the Firebase
     * listeners must be detached here.
     */
    override fun onCleared() {
        super.onCleared()
        sosListenerRegistration?.remove()
        requestsListenerRegistration?.remove()
        locationListener?.let { locationReference?.removeEventListener(it) }
    }

    private fun observePendingRequests(childId: String) {
        requestsListenerRegistration?.remove()
        requestsListenerRegistration = firestore.collection("control")
            .document("commands")
            .collection("records")
            .document(childId)
            .collection("queue")
            .addSnapshotListener { snapshot, error ->
                if (error != null) return@addSnapshotListener

                // A null snapshot resets the count to 0, while an error leaves the previous count
                // in place.
                if (snapshot == null) {
                    _pendingRequestsCount.value = 0
                    return@addSnapshotListener
                }

                // Missing fields become "" and never match. For example, a queue with two pending
                // access requests and one completed request gives 2.
                val count = snapshot.documents.count { doc ->
                    val type = doc.getString("commandType") ?: ""
                    val status = doc.getString("status") ?: ""
                    type.equals("ACCESS_REQUEST", ignoreCase = true) &&
                            status.equals("PENDING", ignoreCase = true)
                }
                _pendingRequestsCount.value = count
            }
    }

    fun deleteChild(child: User) {
        viewModelScope.launch {
            // Lists and listeners are not touched here.
            val result = userRepository.deleteChild(child.uid)
            _deleteResult.value = result.isSuccess
            // fetchChildren() listener will auto-update the childrenList
            // which triggers selectChild(first) or reset if empty
        }
    }

    /**
     * Call this after the UI has handled deleteResult.
     */
    fun resetDeleteResult() {
        _deleteResult.value = null
    }
}
