/*
 * Holds the icon-drawing lambdas for the live-location screen's buttons as shared values, built
 * once when the object is first used and then reused by every caller.
 */
package com.calvara.parentapp.ui.screens.livelocation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object LiveLocationScreenComposableSingletons {
    /**
     * Each lambda only draws an icon with a screen-reader label and handles no clicks.
     */
    internal val recenterMapIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Place, contentDescription = "Recenter Map")
    }

    /**
     * The AutoMirrored arrow flips in right-to-left layouts.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

    internal val locationHistoryIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.History, contentDescription = "Location History")
    }

    internal val activityLogIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.NotificationsActive, contentDescription = "Activity Log")
    }
}
