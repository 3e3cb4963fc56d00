/*
 * Holds the state for a child's report screen as StateFlows: saved settings, past report requests,
 * the chosen period in days, the state of an on-demand request and a live seven-day summary. init
 * starts the collectors that keep the first three in step with the repository. selectFrequency
 * changes only local state, and saveFrequency or generateNow then send that value to the
 * repository. fetchLiveReportData reads Firestore directly, runs its queries one after another,
 * and publishes a single ReportData.
 */
package com.calvara.parentapp.ui.screens.reports

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.calvara.parentapp.data.repository.ReportRepository
import com.calvara.parentapp.data.repository.ReportRequest
import com.calvara.parentapp.data.repository.ReportSettings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class ReportViewModel(
    private val repo: ReportRepository = ReportRepository()
) : ViewModel() {

    private val _settings = MutableStateFlow<ReportSettings?>(null)
    val settings: StateFlow<ReportSettings?> = _settings.asStateFlow()

    private val _requests = MutableStateFlow<List<ReportRequest>>(emptyList())
    val requests: StateFlow<List<ReportRequest>> = _requests.asStateFlow()

    private val _uiState = MutableStateFlow<ReportUiState>(ReportUiState.Idle)
    val uiState: StateFlow<ReportUiState> = _uiState.asStateFlow()

    /**
     * Starts at 7 days and keeps that value until settings arrive or the user picks another.
     */
    private val _selectedFrequency = MutableStateFlow(7)
    val selectedFrequency: StateFlow<Int> = _selectedFrequency.asStateFlow()

    private val _liveReportData = MutableStateFlow<ReportData?>(null)
    val liveReportData: StateFlow<ReportData?> = _liveReportData.asStateFlow()

    /**
     * The collectors run until viewModelScope is cancelled, and each call launches a further set
     * of three.
     */
    fun init(childId: String) {
        viewModelScope.launch {
            try {
                // collect suspends for as long as the flow stays open. An exception ends only this
                // collector, and settings keeps its last value.
                repo.observeReportSettings(childId).collect { _settings.value = it }
            } catch (e: Exception) {
                Log.e("ReportViewModel", "settings error: ${e.message}")
            }
        }
        viewModelScope.launch {
            try {
                repo.observeReportRequests(childId).collect { _requests.value = it }
            } catch (e: Exception) {
                Log.e("ReportViewModel", "requests error: ${e.message}")
            }
        }
        viewModelScope.launch {
            try {
                // Each non-null settings emission overwrites selectedFrequency, so a choice that
                // has not been saved is lost when settings change.
                settings.collect { s ->
                    if (s != null) _selectedFrequency.value = s.frequency
                }
            } catch (e: Exception) {
                Log.e("ReportViewModel", "frequency error: ${e.message}")
            }
        }
    }

    fun selectFrequency(days: Int) {
        _selectedFrequency.value = days
    }

    /**
     * On success uiState is left unchanged, so only failures reach the UI, as Error.
     */
    fun saveFrequency(childId: String) {
        viewModelScope.launch {
            try {
                repo.saveReportSettings(
                    childId = childId,
                    frequencyDays = _selectedFrequency.value
                )
            } catch (e: Exception) {
                _uiState.value = ReportUiState.Error(e.message ?: "Failed to save settings")
            }
        }
    }

    fun generateNow(childId: String) {
        // Blocks a duplicate request while one is in flight. launch on viewModelScope runs at once
        // on the main dispatcher until its first suspension, so Requesting is set before a second
        // tap can be handled.
        if (_uiState.value == ReportUiState.Requesting) return
        viewModelScope.launch {
            _uiState.value = ReportUiState.Requesting
            try {
                repo.createReportRequest(
                    childId = childId,
                    periodDays = _selectedFrequency.value
                )
                // Success stays until resetUiState is called. Error does not block the next
                // request.
                _uiState.value = ReportUiState.Success
            } catch (e: Exception) {
                _uiState.value = ReportUiState.Error(e.message ?: "Failed to request report")
            }
        }
    }

    fun resetUiState() {
        _uiState.value = ReportUiState.Idle
    }

    // Fetches live data for the last seven days
    fun fetchLiveReportData(childId: String, childName: String) {
        viewModelScope.launch {
            try {
                val db = FirebaseFirestore.getInstance()
                
                val currentTimestamp = Timestamp.now()
                // 604800 seconds is 7 × 24 × 3600. The nanoseconds are dropped, so the window
                // starts on a whole second.
                val startTimestamp = Timestamp(currentTimestamp.seconds - 604800, 0)

                // Locale.US keeps the digits ASCII, as in the daily records' ids childId_yyyy-MM-dd.
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                val endDateStr = sdf.format(Date())
                // 604800000 ms is the same seven days. Both dates use the device time zone and
                // both ends count, so the range covers eight calendar dates: for example, today
                // and the seven dates before it.
                val startDateStr = sdf.format(Date(currentTimestamp.toDate().time - 604800000L))

                // 1. Setup Config (for daily limit reference)
                val configDoc = db.collection("control").document("configs").collection("records").document(childId).get().await()
                // A missing document or field gives a limit of 0.
                val dailyLimitMs = configDoc.getLong("screenTimeDailyLimitMs") ?: 0L

                // 2. Sum total screen time across the child's daily records dated in the window
                var totalScreenTimeMs = 0L
                // Fetches every daily record for the child and filters them by date here, not in
                // the query.
                val usageSnap = db.collection("telemetry").document("screenTime").collection("daily")
                    .whereEqualTo("childId", childId).get().await()
                
                for (doc in usageSnap.documents) {
                    // yyyy-MM-dd strings sort in the same order as the dates, so a string range
                    // check matches the window. An id with no '_' is compared as a whole.
                    if (doc.id.substringAfterLast('_') !in startDateStr..endDateStr) continue
                    totalScreenTimeMs += doc.getLong("totalScreenTimeMs") ?: 0L
                }

                // 3. Count Blocked Sites (Web Activity)
                val webSnap = db.collection("telemetry").document("webActivity").collection("visits")
                    .whereEqualTo("childId", childId).whereGreaterThanOrEqualTo("timestamp", startTimestamp)
                    .whereLessThanOrEqualTo("timestamp", currentTimestamp).get().await()
                val blockedSites = webSnap.documents.count { it.getString("actionTaken") == "BLOCKED" }
                // Counts every visit in the window, blocked or not, so blockedSites is a subset of
                // this number.
                val webEvents = webSnap.size()

                // 4. Count SOS Alerts
                val sosSnap = db.collection("telemetry").document("alerts").collection("active")
                    .whereEqualTo("childId", childId).whereGreaterThanOrEqualTo("timestamp", startTimestamp)
                    .whereLessThanOrEqualTo("timestamp", currentTimestamp).get().await()
                // Counts every alert document whose timestamp falls in the window, whatever its
                // other fields.
                val sosCount = sosSnap.size()

                // 5. Count Geofence Exits
                val geoSnap = db.collection("telemetry").document("geofences").collection("visits")
                    .whereEqualTo("childId", childId).whereGreaterThanOrEqualTo("timestamp", startTimestamp)
                    .whereLessThanOrEqualTo("timestamp", currentTimestamp).get().await()
                // Only EXIT transitions are counted; any other transition value is ignored.
                val geofenceExits = geoSnap.documents.count { it.getString("transitionType") == "EXIT" }

                // 6. Count YouTube Videos
                val ytSnap = db.collection("telemetry").document("timeline").collection("events")
                    .whereEqualTo("childId", childId).whereEqualTo("eventType", "YOUTUBE")
                    .whereGreaterThanOrEqualTo("timestamp", startTimestamp)
                    .whereLessThanOrEqualTo("timestamp", currentTimestamp).get().await()
                // Each matching event counts once, so repeated events for the same video are each
                // counted.
                val youtubeVideos = ytSnap.size()

                // 7. Push the Final Compiled Snapshot
                _liveReportData.value = ReportData(
                    childName = childName,
                    totalScreenTimeMs = totalScreenTimeMs,
                    dailyLimitMs = dailyLimitMs,
                    sosCount = sosCount,
                    geofenceExits = geofenceExits,
                    blockedSites = blockedSites,
                    youtubeVideos = youtubeVideos,
                    webEvents = webEvents,
                    periodDays = 7
                )

            } catch (e: Exception) {
                // Fall back to an empty report
                Log.e("ReportViewModel", "live report error: ${e.message}")
                // A failure at any step discards all partial counts, and the UI cannot tell this
                // zeroed report from a week with no activity.
                _liveReportData.value = ReportData(childName, 0L, 0L, 0, 0, 0, 0, 0, 7)
            }
        }
    }
}
