/*
 * Moves a map point smoothly to a new position. The caller keeps the start, the target and a
 * 0-to-1 fraction, and draws the point between start and target at that fraction.
 */
package com.calvara.parentapp.ui.screens.livelocation

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

import com.google.android.gms.maps.model.LatLng

suspend fun animateLatLng(
    actualLatLng: LatLng,
    animFraction: Animatable<Float, AnimationVector1D>,
    targetLatLngState: MutableState<LatLng>,
    startLatLngState: MutableState<LatLng>,
) {
    // Only a new target restarts the animation. For example, start (0,0), target (10,10) and
    // fraction 0.5 give a new start of (5,5).
    if (targetLatLngState.value != actualLatLng) {
        // Start from the position currently shown part-way through the running animation
        startLatLngState.value = LatLng(
            startLatLngState.value.latitude + (targetLatLngState.value.latitude - startLatLngState.value.latitude) * animFraction.value,
            startLatLngState.value.longitude + (targetLatLngState.value.longitude - startLatLngState.value.longitude) * animFraction.value
        )
        targetLatLngState.value = actualLatLng

        // The fraction resets only after the start has been moved, so the drawn point stays in
        // place, and animateTo then suspends for about one second.
        animFraction.snapTo(0f)
        animFraction.animateTo(1f, tween(durationMillis = 1000))
    }
}
