/*
 * Builds the screen where a parent places a new circular safe zone by centering a map under a
 * fixed crosshair, then choosing a radius and a name. On entry, one coroutine tries three sources
 * in turn to center the camera: the child's live location in Realtime Database, the device's last
 * known location, and a Firestore record for the child id saved in shared preferences. The drawn
 * circle and the saved coordinates both come from the camera's current target, so whatever is
 * under the crosshair is what gets saved. Saving goes through the view model, and its status
 * message clears the busy flag, shows a toast and may leave the screen.
 */
package com.calvara.parentapp.ui.screens.safezones

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.Circle
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.rememberCameraPositionState
import com.calvara.designsystem.components.CalvaRaScreenTopBar
import kotlinx.coroutines.tasks.await

@Composable
fun CreateZoneScreen(
    childId: String = "",
    viewModel: SafeZoneViewModel = viewModel(),
    onBackClick: () -> Unit,
    onZoneCreated: () -> Unit,
) {
    val context = LocalContext.current
    // Each new non-null status restarts the effect below, which consumes the message and resets it
    // so the same text can trigger again later.
    val operationStatus by viewModel.operationStatus.collectAsState()

    // Defaulting to Islamabad as a placeholder center.
    var mapCenter by remember { mutableStateOf(LatLng(33.6844, 73.0479)) }
    var isMapLoaded by remember { mutableStateOf(false) }
    // The camera state reads mapCenter only when it is first created, so each later location
    // lookup moves the camera explicitly instead of relying on mapCenter.
    val cameraPositionState = rememberCameraPositionState {
        position = CameraPosition.fromLatLngZoom(mapCenter, 15f)
    }

    var zoneName by remember { mutableStateOf("") }
    // Starts at 100 so the value matches the slider's lower bound.
    var zoneRadiusMeters by remember { mutableStateOf(100f) }

    // Set when Save is tapped and cleared only when the view model reports a status, so the button
    // stays disabled and shows a spinner until that status arrives.
    var isSaving by remember { mutableStateOf(false) }

    LaunchedEffect(operationStatus) {
        operationStatus?.let { msg ->
            isSaving = false
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            viewModel.resetOperationStatus()
            // Navigation here depends on the status text matching this exact string; any other
            // message only shows a toast.
            if (msg == "Safe Zone saved successfully") {
                onZoneCreated()
            }
        }
    }

    // Keyed on Unit, so the lookup runs once when the screen enters composition, and each step
    // below runs only if no earlier step set locationFound.
    LaunchedEffect(Unit) {
        var locationFound = false
        
        // 1. Primary: Try FirebaseDatabase live_location path
        if (childId.isNotEmpty()) {
            try {
                val firebaseDb = com.google.firebase.database.FirebaseDatabase.getInstance(
                    "https://location-db.example"
                )
                // Reads the child's node once. Coordinates may be stored under lat/lng or
                // latitude/longitude, and the short keys are tried first.
                val dataSnapshot = firebaseDb.getReference("live_location").child(childId).get().await()
                val lat = dataSnapshot.child("lat").getValue(Double::class.java) 
                    ?: dataSnapshot.child("latitude").getValue(Double::class.java)
                val lng = dataSnapshot.child("lng").getValue(Double::class.java) 
                    ?: dataSnapshot.child("longitude").getValue(Double::class.java)
                
                // A latitude of exactly 0.0 counts as no fix, so a zeroed node falls through to
                // the next source.
                if (lat != null && lng != null && lat != 0.0) {
                    val locationLatLng = LatLng(lat, lng)
                    mapCenter = locationLatLng
                    // This assignment jumps the camera to zoom 16 without animating, while the two
                    // fallbacks animate to zoom 15.
                    cameraPositionState.position = CameraPosition.fromLatLngZoom(locationLatLng, 16f)
                    locationFound = true
                }
            } catch (e: Exception) {
                // Ignore and fallback
            }
        }
        
        // 2. Secondary: Fallback to Parent's own current physical location
        if (!locationFound && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // The permission check just above is what allows getLastKnownLocation to suppress the
            // missing-permission lint.
            val location = getLastKnownLocation(context)
            if (location != null) {
                val currentLatLng = LatLng(location.latitude, location.longitude)
                mapCenter = currentLatLng
                cameraPositionState.animate(CameraUpdateFactory.newLatLngZoom(currentLatLng, 15f))
                locationFound = true
            }
        }

        // 3. Tertiary: Fallback to Firestore coordinates
        if (!locationFound) {
            // Gets no childId. It uses the child id stored in preferences instead, and it leaves
            // mapCenter unchanged.
            tryFallbackToChildLocation(context, cameraPositionState)
        }
    }

    Scaffold(
        topBar = {
            CalvaRaScreenTopBar(
                title = "Create safe zone",
                subtitle = "Center the map on the area, then set radius and name.",
                onBackClick = onBackClick,
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            GoogleMap(
                modifier = Modifier.fillMaxSize(),
                cameraPositionState = cameraPositionState,
                uiSettings = MapUiSettings(
                    compassEnabled = true,
                    zoomControlsEnabled = false,
                ),
                onMapLoaded = { isMapLoaded = true },
            ) {
                // The circle appears only after the map reports it has loaded. Its center is read
                // from the camera state on each recomposition, so it follows the map as the user
                // pans.
                if (isMapLoaded) {
                    Circle(
                        center = cameraPositionState.position.target,
                        radius = zoneRadiusMeters.toDouble(),
                        fillColor = MaterialTheme.colorScheme.error.copy(alpha = 0.18f),
                        strokeColor = MaterialTheme.colorScheme.error.copy(alpha = 0.55f),
                        strokeWidth = 5f,
                    )
                }
            }

            // Marks the view's center, which is the camera target that Save records.
            Crosshair(Modifier.align(Alignment.Center))

            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(16.dp),
            ) {
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surface,
                    ),
                    elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text("Zone Details", style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(8.dp))
                        OutlinedTextField(
                            value = zoneName,
                            onValueChange = { zoneName = it },
                            label = { Text("Zone Name") },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(16.dp))
                        // toInt truncates the value, so a slider value of 109.76 is shown as 109m,
                        // while the unrounded float is what gets saved.
                        Text("Radius: ${zoneRadiusMeters.toInt()}m")
                        // Forty intermediate stops between 100 and 500 give 42 positions, about
                        // 9.76 m apart (400 / 41).
                        Slider(
                            value = zoneRadiusMeters,
                            onValueChange = { zoneRadiusMeters = it },
                            valueRange = 100f..500f,
                            steps = 40,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(16.dp))
                        // The early return guards against a second tap landing before
                        // recomposition disables the button. The view model also receives
                        // onZoneCreated as its success callback.
                        Button(
                            onClick = {
                                if (isSaving) return@Button
                                isSaving = true
                                val center = cameraPositionState.position.target
                                viewModel.addSafeZone(
                                    name = zoneName,
                                    latitude = center.latitude,
                                    longitude = center.longitude,
                                    radius = zoneRadiusMeters,
                                    childId = childId,
                                    onSuccess = onZoneCreated,
                                )
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !isSaving,
                        ) {
                            if (isSaving) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(24.dp),
                                    color = MaterialTheme.colorScheme.onPrimary,
                                )
                            } else {
                                Text("Save Zone")
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a plus sign 40 dp square that crosses at its midpoint (20 dp, 20 dp), placed over the
 * map's center.
 */
@Composable
fun Crosshair(modifier: Modifier = Modifier) {
    val lineColor = MaterialTheme.colorScheme.primary
    Canvas(modifier = modifier.size(40.dp)) {
        drawLine(lineColor, Offset(size.width / 2, 0f), Offset(size.width / 2, size.height), strokeWidth = 4f)
        drawLine(lineColor, Offset(0f, size.height / 2), Offset(size.width, size.height / 2), strokeWidth = 4f)
    }
}

/**
 * The lint is suppressed because the only caller runs this after confirming ACCESS_FINE_LOCATION.
 */
@SuppressLint("MissingPermission")
private suspend fun getLastKnownLocation(context: Context): Location? {
    val fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)
    return try {
        // The task can resolve to null when the device has no cached fix. Any failure is also
        // turned into null, so the caller handles both cases the same way.
        fusedLocationClient.lastLocation.await()
    } catch (e: Exception) {
        null
    }
}

/**
 * Fallback: load the selected child's last known location from Firestore so the
 * map opens near the right area instead of Islamabad.
 */
private suspend fun tryFallbackToChildLocation(
    context: Context,
    cameraPositionState: com.google.maps.android.compose.CameraPositionState,
) {
    val prefs = context.getSharedPreferences("safe_sphere_prefs", Context.MODE_PRIVATE)
    // Returns with the camera unchanged if no child has been stored under this key.
    val savedChildId = prefs.getString("selected_child_id", null) ?: return

    try {
        val db = com.google.firebase.firestore.FirebaseFirestore.getInstance()
        // Reads the per-child document at analytics/dashboards/records/{id} in the default
        // Firestore instance.
        val snapshot = db
            .collection("analytics")
            .document("dashboards")
            .collection("records")
            .document(savedChildId)
            .get()
            .await()

        // The safe casts yield null for any missing or non-Double value, for example a coordinate
        // stored as a whole number, and the camera then stays where it was.
        val lastLoc = snapshot.get("lastLocation") as? Map<*, *>
        val lat = lastLoc?.get("latitude") as? Double
        val lng = lastLoc?.get("longitude") as? Double

        if (lat != null && lng != null) {
            val latLng = LatLng(lat, lng)
            cameraPositionState.animate(
                CameraUpdateFactory.newLatLngZoom(latLng, 15f),
            )
        }
    } catch (e: Exception) {
        // Failures are only logged, and the map keeps its current position.
        e.printStackTrace()
    }
}
