/*
 * Renders the response screen for a child's SOS alert: a map of the reported coordinates on top
 * and a red action panel below. On entry it looks up the child's phone and name in Firestore and
 * keeps them in remembered state. That state sets the marker title and the alert message, and
 * decides whether the Call button is enabled. Navigate passes the coordinates to a navigation
 * intent, and Call opens the dialer. Mark as resolved sets two Realtime Database flags to false
 * and marks alert documents in two Firestore collections as ACKNOWLEDGED. When the sosAlerts query
 * finishes, it launches MainActivity on live tracking and then calls onDismiss.
 */
package com.calvara.parentapp.ui.screens.sos

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.rememberCameraPositionState
import com.calvara.designsystem.theme.CalvaRa

/**
 * Full-screen "Rescue" UI shown for a child's SOS alert. Shows:
 * - Google Map with the child's reported GPS location
 * - "Navigate" button (opens Google Maps turn-by-turn navigation)
 * - "Call" button (dials the child's phone number)
 * - Resolve button (clears the RTDB SOS flags, acknowledges the alerts and
 *   opens the live tracking screen)
 */
@Composable
fun SosRescueScreen(
    childId: String,
    alertId: String,
    latitude: Double,
    longitude: Double,
    address: String = "",
    onDismiss: () -> Unit,
) {
    // The context is used for every startActivity call and for the package-manager check behind
    // Navigate.
    val context = LocalContext.current
    // This instance is shared by the profile lookup below and by the resolve handler's alert
    // updates.
    val firestore = FirebaseFirestore.getInstance()

    // Fetch child's phone number and name from Firestore for the Call button
    var childPhone by remember { mutableStateOf<String?>(null) }
    // The placeholder name stays in use until a looked-up document provides a "name" field. It
    // also stays if the lookup never succeeds.
    var childName by remember { mutableStateOf("Your Child") }

    // Keyed on childId, so the lookup runs once per child and not on every recomposition. Its
    // listeners write the state asynchronously. With an empty childId nothing is fetched,
    // childPhone stays null, and Call stays disabled.
    LaunchedEffect(childId) {
        if (childId.isNotEmpty()) {
            firestore.collection("identity").document("users")
                .collection("records").document(childId)
                .get()
                .addOnSuccessListener { doc ->
                    if (doc.exists()) {
                        // "phone" is preferred and "phoneNumber" is the second choice. If neither
                        // field exists, childPhone is null and the Call button stays disabled.
                        childPhone = doc.getString("phone") ?: doc.getString("phoneNumber")
                        // A missing "name" field keeps the current value rather than replacing it
                        // with null.
                        childName = doc.getString("name") ?: childName
                    } else {
                        // Fallback search
                        firestore.collection("users").document(childId).get()
                            .addOnSuccessListener { userDoc ->
                                if (userDoc.exists()) {
                                    // This second lookup runs only when the first document is
                                    // absent, not when the first fetch fails. Only success
                                    // listeners are attached, so a failed fetch leaves the
                                    // defaults in place.
                                    childPhone = userDoc.getString("phone") ?: userDoc.getString("phoneNumber")
                                    childName = userDoc.getString("name") ?: childName
                                }
                            }
                    }
                }
        }
    }

    // The point is rebuilt on each recomposition, so the marker follows any new coordinates the
    // caller passes in.
    val childLocation = LatLng(latitude, longitude)

    // The initializer runs only when the camera state is first created. Later coordinate changes
    // move the marker but not the camera. The camera opens at zoom 16 on the reported point.
    val cameraPositionState = rememberCameraPositionState {
        position = CameraPosition.fromLatLngZoom(childLocation, 16f)
    }

    Column(
        modifier = Modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ── Top area: Google Maps ────────────────────────────────────────────
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            // A coordinate of exactly 0.0 on either axis counts as missing. For example, (0.0,
            // 30.5) shows the placeholder instead of a map.
            if (latitude != 0.0 && longitude != 0.0) {
                GoogleMap(
                    modifier = Modifier.fillMaxSize(),
                    cameraPositionState = cameraPositionState,
                ) {
                    // The marker title uses childName, so it changes from "Your Child's SOS
                    // Location" to the real name once the lookup succeeds.
                    Marker(
                        state = MarkerState(position = childLocation),
                        title = "$childName's SOS Location",
                        snippet = "Needs immediate help!",
                    )
                }
            } else {
                // Fallback when location is unavailable
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                    contentAlignment = Alignment.Center,
                ) {
                    // This screen never fetches a location itself. The placeholder is replaced
                    // only when the caller recomposes it with non-zero coordinates.
                    Text(
                        text = "Fetching location…",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }

        // ── Bottom action area ───────────────────────────────────────────────
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.error)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "SOS alert",
                color = MaterialTheme.colorScheme.onError,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
            )

            Spacer(modifier = Modifier.height(8.dp))

            // This line recomposes with the looked-up name, like the marker title.
            Text(
                text = "$childName has triggered an emergency SOS.",
                color = MaterialTheme.colorScheme.onError.copy(alpha = 0.92f),
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
            )

            // The address is optional. With the empty default, both the line and its spacer are
            // left out.
            if (address.isNotEmpty()) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "📍 $address",
                    color = MaterialTheme.colorScheme.onError.copy(alpha = 0.88f),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            // Navigate + Call row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                // ── Navigate button ──────────────────────────────────────────
                Button(
                    onClick = {
                        val uri = Uri.parse("google.navigation:q=$latitude,$longitude")
                        val mapsIntent = Intent(Intent.ACTION_VIEW, uri).apply {
                            // The Google Maps package is pinned first. The resolveActivity check
                            // below decides whether that app is installed.
                            setPackage("com.google.android.apps.maps")
                        }
                        if (mapsIntent.resolveActivity(context.packageManager) != null) {
                            // For latitude 12.5 and longitude 77.6 the URI is
                            // "google.navigation:q=12.5,77.6". It is built from the same doubles
                            // the map uses.
                            context.startActivity(mapsIntent)
                        } else try {
                            // Fallback to any app that handles the URI
                            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                        } catch (e: ActivityNotFoundException) {
                            // When no app can handle the URI, the failure is only logged and the
                            // user sees no change on screen.
                            Log.w("SosRescueScreen", "No app found to navigate to the child.")
                        }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.onError,
                        contentColor = MaterialTheme.colorScheme.error,
                    ),
                ) {
                    Text("Navigate", fontWeight = FontWeight.Bold)
                }

                // ── Call button ──────────────────────────────────────────────
                Button(
                    onClick = {
                        val phone = childPhone ?: ""
                        if (phone.isNotEmpty()) {
                            // ACTION_DIAL opens the dialer with the number filled in and places no
                            // call, so it needs no call permission.
                            val callIntent = Intent(
                                Intent.ACTION_DIAL,
                                Uri.parse("tel:$phone")
                            )
                            context.startActivity(callIntent)
                        } else {
                            // This branch runs only if a document held an empty phone string. That
                            // enables the button, because enabled checks for null and not for
                            // empty.
                            Log.w("SosRescueScreen", "No child phone number found to call.")
                        }
                    },
                    enabled = childPhone != null,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.onError,
                        contentColor = MaterialTheme.colorScheme.error,
                    ),
                ) {
                    Text("Call child", fontWeight = FontWeight.Bold)
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // ── Resolve button ───────────────────────────────────────────────
            Button(
                onClick = {
                    if (childId.isNotEmpty()) {
                        // Clear the Realtime Database SOS flags for this child
                        try {
                            // The catch covers only exceptions thrown while getting references or
                            // starting the writes. The writes finish asynchronously, and their
                            // outcome is not observed.
                            val rtdb = FirebaseDatabase.getInstance()
                            // Both "sos" and "isSOS" are set to false, so readers of either field
                            // see the alert cleared.
                            rtdb.getReference("live_location").child(childId).child("sos").setValue(false)
                            rtdb.getReference("live_location").child(childId).child("isSOS").setValue(false)
                        } catch (e: Exception) {
                            Log.e("SosRescueScreen", "Failed to reset RTDB SOS flag", e)
                        }

                        // Acknowledge this alert and all TRIGGERED telemetry alerts for this child
                        val collection = firestore.collection("telemetry").document("alerts").collection("active")
                        // An empty id or one starting with "rtdb_" is not used as a document key
                        // here. Only the childId query below acknowledges alerts in that case.
                        if (alertId.isNotEmpty() && !alertId.startsWith("rtdb_")) {
                            collection.document(alertId).update("status", "ACKNOWLEDGED")
                        }
                        // The query can match the same document just updated by id. Writing
                        // ACKNOWLEDGED twice leaves the same result.
                        collection.whereEqualTo("childId", childId)
                            .whereEqualTo("status", "TRIGGERED")
                            .get()
                            .addOnSuccessListener { querySnapshot ->
                                for (doc in querySnapshot.documents) {
                                    // Each update is started without waiting for it, and its
                                    // failures go unreported.
                                    doc.reference.update("status", "ACKNOWLEDGED")
                                }
                            }

                        // Acknowledge this alert and all TRIGGERED alerts in the child's sosAlerts collection
                        val sosAlertsRef = firestore.collection("sosAlerts")
                            .document(childId)
                            .collection("alerts")
                        
                        // The same id rule applies to the child's own sosAlerts subcollection.
                        if (alertId.isNotEmpty() && !alertId.startsWith("rtdb_")) {
                            sosAlertsRef.document(alertId)
                                .update("status", "ACKNOWLEDGED")
                        }

                        // No childId filter is needed because the path is already scoped to this
                        // child. The screen waits only for this query before leaving.
                        sosAlertsRef.whereEqualTo("status", "TRIGGERED")
                            .get()
                            .addOnSuccessListener { querySnapshot ->
                                for (doc in querySnapshot.documents) {
                                    doc.reference.update("status", "ACKNOWLEDGED")
                                }
                            }
                            .addOnCompleteListener {
                                // Open MainActivity directly to the Live Tracking tab
                                val launchIntent = Intent(context, Class.forName("com.calvara.parentapp.MainActivity")).apply {
                                    // If MainActivity is already in the task, the activities above
                                    // it are finished. The existing instance then receives this
                                    // intent instead of being recreated.
                                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    // The "SCREEN" and "CHILD_ID" extras carry the target tab and
                                    // the child to track.
                                    putExtra("SCREEN", "LIVE_TRACKING")
                                    putExtra("CHILD_ID", childId)
                                }
                                // addOnCompleteListener runs whether the query succeeded or
                                // failed, so the app always navigates. Earlier writes may still be
                                // in flight when it does.
                                context.startActivity(launchIntent)
                                // The caller is dismissed only after the launch intent has been
                                // started.
                                onDismiss()
                            }
                    } else {
                        // With no childId, nothing is written and the screen simply closes.
                        onDismiss()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = CalvaRa.semantics.sosSurface,
                    contentColor = MaterialTheme.colorScheme.onError,
                ),
            ) {
                Text(
                    "Mark as resolved",
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(vertical = 4.dp),
                )
            }
        }
    }
}
