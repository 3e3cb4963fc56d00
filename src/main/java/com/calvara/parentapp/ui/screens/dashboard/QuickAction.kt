/*
 * Holds one dashboard shortcut: its label, icon, colour and route string.
 */
package com.calvara.parentapp.ui.screens.dashboard

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class QuickAction(
    val label: String,
    val icon: ImageVector,
    val color: Color,
    val route: String
)
