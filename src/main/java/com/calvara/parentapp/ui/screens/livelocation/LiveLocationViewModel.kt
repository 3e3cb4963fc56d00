/*
 * Feeds a live-location screen with the child's latest location, a reverse-geocoded address and
 * the child's safe zones, each exposed as a read-only state flow. startTracking launches two
 * independent coroutines: one publishes each location update and passes non-null ones to
 * fetchAddress, the other mirrors the safe-zone list. fetchAddress keeps the last geocoded point
 * between calls so that small moves reuse the current address. Both collections end when
 * viewModelScope is cancelled as the view model is cleared.
 */
package com.calvara.parentapp.ui.screens.livelocation

import android.app.Application
import android.location.Location
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calvara.parentapp.data.model.LocationData
import com.calvara.parentapp.data.model.SafeZone
import com.calvara.parentapp.data.repository.LiveTrackingRepository
import com.calvara.parentapp.data.repository.SafeZoneRepository
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LiveLocationViewModel(application: Application) : AndroidViewModel(application) {

    private val liveTrackingRepo = LiveTrackingRepository(application)
    private val safeZoneRepo = SafeZoneRepository()

    private val _locationData = MutableStateFlow<LocationData?>(null)
    val locationData: StateFlow<LocationData?> = _locationData.asStateFlow()

    /**
     * Shows this placeholder until the first geocode finishes, then keeps the last address
     * whenever a geocode is skipped.
     */
    private val _address = MutableStateFlow<String>("Fetching address...")
    val address: StateFlow<String> = _address.asStateFlow()

    private val _safeZones = MutableStateFlow<List<SafeZone>>(emptyList())
    val safeZones: StateFlow<List<SafeZone>> = _safeZones.asStateFlow()

    // Debounce: store last geocoded position so we can skip re-geocoding if barely moved
    private var lastGeocodedLat: Double? = null
    private var lastGeocodedLng: Double? = null

    fun startTracking(childId: String) {
        viewModelScope.launch {
            try {
                // An exception here ends only this collection; the safe-zone coroutine keeps
                // running.
                liveTrackingRepo.getLocationUpdates(childId).collect { data ->
                    _locationData.value = data
                    // A null update clears locationData but leaves the address as it was.
                    data?.let {
                        fetchAddress(it.latitude, it.longitude)
                    }
                }
            } catch (e: Exception) {
                Log.e("LiveLocationVM", "Error tracking location", e)
            }
        }

        viewModelScope.launch {
            try {
                safeZoneRepo.getSafeZones(childId).collect { zones ->
                    _safeZones.value = zones
                }
            } catch (e: Exception) {
                Log.e("LiveLocationVM", "Error fetching safe zones", e)
            }
        }
    }

    /**
     * Debounced reverse geocode: only requests an address when the child
     * has moved at least 50 meters from the last geocoded position.
     */
    private fun fetchAddress(lat: Double, lng: Double) {
        val prevLat = lastGeocodedLat
        val prevLng = lastGeocodedLng
        // With no stored point yet, the first update always geocodes.
        if (prevLat != null && prevLng != null) {
            val results = FloatArray(1)
            Location.distanceBetween(prevLat, prevLng, lat, lng, results)
            val distanceMeters = results[0]
            // The reference point moves only when a geocode runs, so drift adds up: 30 m is
            // skipped, and a further 30 m measures 60 m from the stored point and is geocoded.
            if (distanceMeters < 50f) {
                // Barely moved — skip this geocode call
                return
            }
        }

        // Stored before the request starts, so nearby updates that arrive while it is pending are
        // skipped.
        lastGeocodedLat = lat
        lastGeocodedLng = lng

        viewModelScope.launch {
            val fetchedAddress = liveTrackingRepo.getAddressFromLocation(lat, lng)
            // A null result from the repository shows the fallback text.
            _address.value = fetchedAddress ?: "Address unavailable"
        }
    }

    fun addSafeZone(childId: String, lat: Double, lng: Double) {
        viewModelScope.launch {
            // The zone is centred on the given point with a fixed radius of 100.
            val zone = SafeZone(
                latitude = lat,
                longitude = lng,
                radius = 100f,
                childId = childId
            )
            safeZoneRepo.addSafeZone(FirebaseAuth.getInstance().currentUser?.uid ?: "", zone)
        }
    }
}
