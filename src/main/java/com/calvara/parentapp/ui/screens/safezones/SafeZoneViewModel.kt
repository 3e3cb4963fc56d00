/*
 * Shows one child's safe zones as a StateFlow fed by a repository stream, and reports add and
 * delete outcomes as a nullable message in operationStatus. Each fetch replaces the previous
 * collection job. Add and delete use the signed-in user's uid as the parent id. The UI clears the
 * message through resetOperationStatus.
 */
package com.calvara.parentapp.ui.screens.safezones

import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.firebase.auth.FirebaseAuth
import com.calvara.parentapp.data.model.SafeZone
import com.calvara.parentapp.data.repository.SafeZoneRepository

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SafeZoneViewModel : ViewModel() {

    private val repository = SafeZoneRepository()
    private val auth: FirebaseAuth = FirebaseAuth.getInstance()

    /**
     * Starts Idle, and only fetchSafeZones moves it to Loading, Success or Error.
     */
    private val _uiState = MutableStateFlow<SafeZoneState>(SafeZoneState.Idle)
    val uiState: StateFlow<SafeZoneState> = _uiState.asStateFlow()

    /**
     * Null means no pending message. Clearing it lets an identical message emit again, since a
     * StateFlow skips equal values.
     */
    private val _operationStatus = MutableStateFlow<String?>(null)
    val operationStatus: StateFlow<String?> = _operationStatus.asStateFlow()

    fun resetOperationStatus() {
        _operationStatus.value = null
    }

    /**
     * Holds the running collection so the next fetch can cancel it.
     */
    private var zonesJob: Job? = null

    /**
     * Fetch zones for a specific childId; an empty childId is ignored
     */
    fun fetchSafeZones(childId: String) {
        if (childId.isEmpty()) return

        _uiState.value = SafeZoneState.Loading
        // Cancelling first stops an earlier child's stream from overwriting the new child's list
        // with its later emissions.
        zonesJob?.cancel()
        zonesJob = viewModelScope.launch {
            try {
                // Collection keeps running until the next fetch cancels it, and every emission
                // replaces the state with a fresh Success.
                repository.getSafeZones(childId).collect { zones ->
                    _uiState.value = SafeZoneState.Success(zones)
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation by a new fetch or by the ViewModel being cleared
                // is not shown as an Error.
                throw e
            } catch (e: Exception) {
                Log.e("SafeZoneViewModel", "Error loading safe zones", e)
                _uiState.value = SafeZoneState.Error(e.message ?: "Failed to load safe zones")
            }
        }
    }

    fun addSafeZone(
        name: String, 
        latitude: Double, 
        longitude: Double, 
        radius: Float, 
        childId: String = "", 
        onSuccess: () -> Unit
    ) {
        // Validation failures are reported through operationStatus and return before anything is
        // launched.
        if (name.isBlank()) {
            _operationStatus.value = "Zone name cannot be empty"
            return
        }

        val parentId = auth.currentUser?.uid
        if (parentId == null) {
            _operationStatus.value = "User not logged in"
            return
        }

        val newZone = SafeZone(
            name = name,
            latitude = latitude,
            longitude = longitude,
            radius = radius,
            childId = childId
        )

        viewModelScope.launch {
            val result = repository.addSafeZone(parentId, newZone)
            if (result.isSuccess) {
                _operationStatus.value = "Safe Zone saved successfully"
                onSuccess()
            } else {
                // Falls back to a fixed text when the failure carries no message. onSuccess is not
                // called on this path.
                _operationStatus.value = result.exceptionOrNull()?.message ?: "Failed to save Safe Zone"
            }
        }
    }

    fun deleteSafeZone(zoneId: String) {
        // Without a signed-in user it returns silently and sets no status.
        val parentId = auth.currentUser?.uid ?: return
        viewModelScope.launch {
            val result = repository.deleteSafeZone(parentId, zoneId)
            // Success leaves the status unchanged. A failure always shows this fixed text instead
            // of the exception's message.
            if (result.isFailure) {
                _operationStatus.value = "Failed to delete Safe Zone"
            }
        }
    }
}
