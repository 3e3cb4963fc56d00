/*
 * Shows a child's live position on a Google map with a bottom sheet of status details, and lets
 * the parent add safe zones by long-pressing the map. LiveLocationScreen starts tracking in the
 * view model, then redraws from three state flows it collects: the latest location record, an
 * address string and the list of safe zones. The camera centres itself once, either on the first
 * real position or, when a zone id is passed in, on that zone; the hasCentered flag keeps the
 * position effect from overriding that choice. The marker glides between positions through a
 * linear interpolation driven by an Animatable, and activityIconAndColor supplies the icon and
 * colour used by both the marker and the sheet's activity row.
 */
package com.calvara.parentapp.ui.screens.livelocation

import android.text.format.DateUtils
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.DirectionsRun
import androidx.compose.material.icons.filled.DirectionsWalk
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.BottomSheetScaffold
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SheetValue
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.material3.rememberStandardBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.Circle
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapType
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.MarkerComposable
import com.google.maps.android.compose.rememberCameraPositionState
import com.google.maps.android.compose.rememberMarkerState
import com.calvara.designsystem.theme.CalvaRa
import com.calvara.designsystem.theme.CalvaRaBrand
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * childId drives both tracking and any new safe zones. A non-null zoneId switches the screen from
 * following the child to showing that zone, whose circle is then drawn highlighted. The three
 * callbacks only leave this screen or open others, so navigation stays with the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LiveLocationScreen(
    childId: String,
    childName: String,
    zoneId: String? = null,
    onBackClick: () -> Unit,
    onHistoryClick: () -> Unit,
    onGeofenceHistoryClick: () -> Unit,
    viewModel: LiveLocationViewModel = viewModel()
) {
    // Keyed on childId, so tracking restarts if the screen is reused for another child;
    // recomposing with the same id does not call startTracking again.
    LaunchedEffect(childId) {
        viewModel.startTracking(childId)
    }

    // Each collected flow triggers recomposition when it changes; locationData stays null until
    // the first record arrives.
    val locationData by viewModel.locationData.collectAsState()
    val addressText by viewModel.address.collectAsState()
    val safeZones by viewModel.safeZones.collectAsState()

    val semantics = CalvaRa.semantics

    // With no record yet, both coordinates fall back to 0.0. Throughout the screen a latitude of
    // exactly 0.0 is read as having no position, so auto-centring, the marker and the re-centre
    // button all skip it.
    val targetLat = locationData?.latitude ?: 0.0
    val targetLng = locationData?.longitude ?: 0.0
    val actualLatLng = LatLng(targetLat, targetLng)
    
    // The initializer runs only on first composition, so a screen opened before any record starts
    // at 0,0 with zoom 15; later moves come from the effects below.
    val cameraPositionState = rememberCameraPositionState {
        position = CameraPosition.fromLatLngZoom(actualLatLng, 15f)
    }

    // Becomes true after the first automatic camera move. Because remember keeps it across
    // recompositions, later positions do not pull the camera back while the parent pans.
    var hasCentered by remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }

    // LatLng compares by value, so this effect restarts only when the coordinates change. When a
    // zone id is given it never centres, which leaves the camera to the zone effect.
    LaunchedEffect(actualLatLng) {
        if (!hasCentered && actualLatLng.latitude != 0.0 && zoneId == null) {
            cameraPositionState.position = CameraPosition.fromLatLngZoom(actualLatLng, 16f)
            hasCentered = true
        }
    }

    // Both keys are needed because the zones may load after the screen opens. Any change to the
    // zone list restarts this effect, which moves the camera again and shows the snackbar again.
    LaunchedEffect(zoneId, safeZones) {
        if (zoneId != null && safeZones.isNotEmpty()) {
            // An id that is not in the list leaves the camera where it is and shows no snackbar.
            val targetZone = safeZones.find { it.zoneId == zoneId }
            if (targetZone != null) {
                val targetLatLng = LatLng(targetZone.latitude, targetZone.longitude)
                cameraPositionState.position = CameraPosition.fromLatLngZoom(targetLatLng, 16f)
                hasCentered = true
                // showSnackbar suspends until the message times out or is dismissed, and a restart
                // of this effect cancels it. A blank zone name is shown as "safe zone".
                snackbarHostState.showSnackbar(
                    message = "Geofence alert for ${targetZone.name.ifEmpty { "safe zone" }}",
                    duration = SnackbarDuration.Short
                )
            }
        }
    }

    // Needed because the button's onClick is not a coroutine, while the camera animation suspends.
    val coroutineScope = rememberCoroutineScope()

    // remember keeps the same settings objects across recompositions. The built-in my-location and
    // zoom controls are off, and the floating button below takes over re-centring.
    val mapProperties = remember { MapProperties(mapType = MapType.NORMAL) }
    val mapUiSettings = remember { MapUiSettings(myLocationButtonEnabled = false, zoomControlsEnabled = false) }

    // skipHiddenState stops the sheet from being dragged fully away, so at least the 120 dp peek
    // height always stays on screen.
    val sheetState = rememberStandardBottomSheetState(
        initialValue = SheetValue.PartiallyExpanded,
        skipHiddenState = true
    )
    val scaffoldState = rememberBottomSheetScaffoldState(bottomSheetState = sheetState)
    val colorScheme = MaterialTheme.colorScheme

    BottomSheetScaffold(
        scaffoldState = scaffoldState,
        sheetPeekHeight = 120.dp,
        sheetContainerColor = colorScheme.surface,
        topBar = {
            TopAppBar(
                title = { Text("Tracking $childName") },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(onClick = onHistoryClick) {
                        Icon(Icons.Default.History, contentDescription = "Location History")
                    }
                    IconButton(onClick = onGeofenceHistoryClick) {
                        Icon(Icons.Default.Shield, contentDescription = "Zone Alerts")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = colorScheme.surface,
                    navigationIconContentColor = colorScheme.onSurface,
                    titleContentColor = colorScheme.onSurface,
                    actionIconContentColor = colorScheme.onSurface
                )
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        sheetContent = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Top Row: "Safe Status" & Badge
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // isSOS == true is false both for a null record and for a false flag, so the
                    // sheet shows the safe status until an SOS is reported.
                    Text(
                        text = if (locationData?.isSOS == true) "⚠️ SOS EMERGENCY" else "✅ Safe Status",
                        color = if (locationData?.isSOS == true) colorScheme.error else semantics.success,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // Only the exact string "Online" picks the online colours. Any other status,
                    // and a missing record, get the offline ones, and the label reads "Unknown"
                    // when the record is absent.
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = if (locationData?.status == "Online") semantics.onlineContainer else semantics.offlineContainer
                    ) {
                        Text(
                            text = locationData?.status ?: "Unknown",
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                            color = if (locationData?.status == "Online") semantics.onlineOnContainer else semantics.offlineOnContainer,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))

                // Address
                val displayAddress = if (addressText == "Fetching address..." && locationData != null) {
                    "Lat: %.5f, Lng: %.5f".format(locationData!!.latitude, locationData!!.longitude)
                } else addressText
                // displayAddress replaces the placeholder text with coordinates to five decimals
                // once a record exists, so 51.5073509 shows as 51.50735. Any other address string
                // is shown as given.
                Text(
                    text = "📍 $displayAddress",
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyLarge
                )

                Spacer(modifier = Modifier.height(16.dp))

                // Details (Battery & Time)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A missing level prints "--", giving "Battery: --%". The lightning sign
                        // is added only when isCharging is true.
                        val batt = locationData?.batteryLevel ?: "--"
                        val charging = if (locationData?.isCharging == true) "⚡" else ""
                        Text(
                            text = "🔋 Battery: $batt% $charging",
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    // Shows the age of the last position against the device clock in milliseconds.
                    // Under 60,000 ms reads "Just now", under 3,600,000 ms shows whole minutes
                    // (150,000 ms gives "2 mins ago"), and anything older uses DateUtils with
                    // minute resolution. A timestamp of zero or below, or none, shows "--:--". A
                    // timestamp ahead of the device clock gives a negative difference and also
                    // reads "Just now". The text is only recomputed on recomposition, so it does
                    // not advance between updates.
                    Text(
                        text = "🕒 Updated: ${locationData?.timestamp?.let {
                            if (it > 0) {
                                val now = System.currentTimeMillis()
                                val diff = now - it
                                when {
                                    diff < 60_000 -> "Just now"
                                    diff < 3_600_000 -> "${diff / 60_000} mins ago"
                                    else -> DateUtils.getRelativeTimeSpanString(it, now, DateUtils.MINUTE_IN_MILLIS).toString()
                                }
                            } else "--:--"
                        } ?: "--:--"}",
                        color = colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                
                Spacer(modifier = Modifier.height(12.dp))

                // Activity
                val act = locationData?.activity ?: "stationary"
                // A missing activity counts as "stationary", which falls into the default branch
                // of activityIconAndColor.
                val (icon, color) = activityIconAndColor(act)
                
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 24.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .background(color.copy(alpha = 0.2f), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = icon,
                            contentDescription = "Activity",
                            modifier = Modifier.size(20.dp),
                            tint = color
                        )
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    // Only the first character is capitalised, so "walking" becomes "Walking" and
                    // "in_vehicle" becomes "In_vehicle".
                    Text(
                        text = "Currently ${act.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }}",
                        color = color,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.TopStart
        ) {
            // A long press passes the pressed coordinates straight to the view model as a new safe
            // zone for this child, with no confirmation step here.
            GoogleMap(
                modifier = Modifier.fillMaxSize(),
                cameraPositionState = cameraPositionState,
                properties = mapProperties,
                uiSettings = mapUiSettings,
                onMapLongClick = { latLng ->
                    viewModel.addSafeZone(childId, latLng.latitude, latLng.longitude)
                }
            ) {
                // The remembered values below belong to this branch. If the record disappears or
                // latitude returns to 0.0, they are dropped, and the next position starts a fresh
                // glide from itself.
                if (locationData != null && actualLatLng.latitude != 0.0) {
                    // Both start at the first position, so the first animation has start equal to
                    // target and the marker does not move.
                    val startLatLngState = remember { mutableStateOf(actualLatLng) }
                    val targetLatLngState = remember { mutableStateOf(actualLatLng) }
                    val lerpFraction = remember { Animatable(0f) }

                    // Glide the marker from its last target to the new position
                    LaunchedEffect(actualLatLng) {
                        // The glide starts from the previous target, not from the point currently
                        // drawn, so a position that arrives mid-glide continues from where the
                        // last glide was heading. Snapping to 0 before animating restarts the
                        // fraction for every new position.
                        startLatLngState.value = targetLatLngState.value
                        targetLatLngState.value = actualLatLng
                        lerpFraction.snapTo(0f)
                        lerpFraction.animateTo(1f)
                    }

                    val start = startLatLngState.value
                    val target = targetLatLngState.value
                    val fraction = lerpFraction.value

                    // Each axis is interpolated linearly: a start latitude of 10.000, a target of
                    // 10.002 and a fraction of 0.5 give 10.001. Reading lerpFraction.value here
                    // makes every animation frame recompose this block.
                    val interpLat = start.latitude + (target.latitude - start.latitude) * fraction
                    val interpLng = start.longitude + (target.longitude - start.longitude) * fraction
                    val animatedLatLng = LatLng(interpLat, interpLng)

                    // The initial position is used only on first composition; the assignment below
                    // moves the marker state to the interpolated point on every frame.
                    val markerState = rememberMarkerState(position = animatedLatLng)
                    markerState.position = animatedLatLng

                    val activityStr = locationData?.activity ?: "stationary"
                    val (actIcon, actBg) = activityIconAndColor(activityStr)

                    // keys tells the library when to redraw the composable marker image, so a
                    // change of activity icon or colour re-renders it. The snippet shows the SOS
                    // text when the flag is set and the battery level otherwise.
                    MarkerComposable(
                        keys = arrayOf(actIcon, actBg),
                        state = markerState,
                        title = childName,
                        snippet = if (locationData?.isSOS == true) "🆘 SOS Alert!" else "Battery: ${locationData?.batteryLevel}%"
                    ) {
                        Box(
                            modifier = Modifier
                                .size(48.dp)
                                .background(actBg, CircleShape)
                                .border(3.dp, Color.White, CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = actIcon,
                                contentDescription = "Child Location",
                                modifier = Modifier.size(24.dp),
                                tint = Color.White
                            )
                        }
                    }

                    // Both animations share one transition and the same 1500 ms restart cycle. The
                    // ring grows from 0 to 60 metres while fading from alpha 0.4 to 0, then starts
                    // again.
                    val infiniteTransition = rememberInfiniteTransition(label = "pulse")
                    val pulseRadius by infiniteTransition.animateFloat(
                        initialValue = 0f,
                        targetValue = 60f,
                        animationSpec = infiniteRepeatable(
                            animation = tween(1500),
                            repeatMode = RepeatMode.Restart
                        ),
                        label = "pulseRadius"
                    )
                    val pulseAlpha by infiniteTransition.animateFloat(
                        initialValue = 0.4f,
                        targetValue = 0f,
                        animationSpec = infiniteRepeatable(
                            animation = tween(1500),
                            repeatMode = RepeatMode.Restart
                        ),
                        label = "pulseAlpha"
                    )

                    // Centred on the interpolated point, so the pulse follows the gliding marker.
                    Circle(
                        center = animatedLatLng,
                        radius = pulseRadius.toDouble(),
                        fillColor = CalvaRaBrand.mapPulse.copy(alpha = pulseAlpha),
                        strokeColor = Color.Transparent
                    )
                }

                // Drawn for every zone, whether or not a position exists. The zone matching zoneId
                // gets the target fill and a stroke width of 4 instead of 2.
                safeZones.forEach { zone ->
                    val isTarget = (zone.zoneId == zoneId)
                    Circle(
                        center = LatLng(zone.latitude, zone.longitude),
                        radius = zone.radius.toDouble(),
                        fillColor = if (isTarget) CalvaRaBrand.mapZoneTarget else CalvaRaBrand.mapZone,
                        strokeColor = CalvaRaBrand.mapPulse,
                        strokeWidth = if (isTarget) 4f else 2f
                    )
                }
            }

            // Animates to the current position at zoom 16 rather than jumping there; with no real
            // position the tap does nothing.
            FloatingActionButton(
                onClick = {
                    if (actualLatLng.latitude != 0.0) {
                        coroutineScope.launch {
                            cameraPositionState.animate(CameraUpdateFactory.newLatLngZoom(actualLatLng, 16f))
                        }
                    }
                },
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = Color.White,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 16.dp, bottom = 100.dp)
            ) {
                Icon(
                    Icons.Default.MyLocation, 
                    contentDescription = "Center Map on Child"
                )
            }
        }
    }
}

/**
 * Maps an activity string to the icon and colour used in both the sheet and the marker. It is
 * composable because it reads theme colours. Matching ignores case, so "WALKING" and "walking"
 * give the same pair; any other value, including "stationary", gets the place icon in
 * onSurfaceVariant.
 */
@Composable
private fun activityIconAndColor(activity: String): Pair<ImageVector, Color> {
    val semantics = CalvaRa.semantics
    val colorScheme = MaterialTheme.colorScheme
    return when (activity.lowercase(Locale.getDefault())) {
        "in_vehicle" -> Icons.Default.DirectionsCar to colorScheme.primary
        "walking" -> Icons.Default.DirectionsWalk to semantics.success
        "running" -> Icons.Default.DirectionsRun to semantics.warning
        else -> Icons.Default.Place to colorScheme.onSurfaceVariant
    }
}
