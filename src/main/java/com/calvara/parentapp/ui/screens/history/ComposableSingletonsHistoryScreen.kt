/*
 * Holds three composable icon lambdas for the history screen's previous-day, next-day and
 * fit-timeline controls. Each wraps a Material icon with a content description for screen readers.
 */
package com.calvara.parentapp.ui.screens.history

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

val previousDayIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.Default.ChevronLeft, contentDescription = "Previous Day")
}

val nextDayIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.Default.ChevronRight, contentDescription = "Next Day")
}

/**
 * Unlike the two chevron icons, this one is set to 20 dp instead of the Icon default size.
 */
val fitTimelineIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.Default.MyLocation, contentDescription = "Fit Timeline", modifier =
      Modifier.size(20.dp))
}
