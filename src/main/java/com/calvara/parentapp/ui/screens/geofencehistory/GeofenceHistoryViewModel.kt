/*
 * Keeps a child's geofence log history for the UI. startListening collects the repository's log
 * flow for one child and copies each emitted list into the state flow that screens read through
 * logs.
 */
package com.calvara.parentapp.ui.screens.geofencehistory

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calvara.parentapp.data.model.GeofenceLog
import com.calvara.parentapp.data.repository.GeofenceHistoryRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GeofenceHistoryViewModel : ViewModel() {

    private val repository = GeofenceHistoryRepository()
    private val _logs = MutableStateFlow<List<GeofenceLog>>(emptyList())
    val logs: StateFlow<List<GeofenceLog>> = _logs.asStateFlow()

    /**
     * Collection runs in viewModelScope until the view model is cleared or the flow throws. In
     * either case logs keeps its last list, which is empty until the first emission.
     */
    fun startListening(childId: String) {
        viewModelScope.launch {
            try {
                repository.getGeofenceLogs(childId).collect { newLogs ->
                    _logs.value = newLogs
                }
            } catch (e: Exception) {
                Log.e("GeofenceHistoryViewModel", "Error loading geofence history", e)
            }
        }
    }
}
