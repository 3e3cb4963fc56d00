/*
 * Animates the map camera to centre on a point at a fixed zoom of 16, suspending while the camera
 * moves.
 */
package com.calvara.parentapp.ui.screens.livelocation

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState

suspend fun zoomToLatLng(
    cameraPositionState: CameraPositionState,
    actualLatLng: LatLng,
) {
    // Failures while moving the camera are ignored
    runCatching {
        cameraPositionState.animate(CameraUpdateFactory.newLatLngZoom(actualLatLng, 16f))
    }
}
