/*
 * States for loading a safe zone list, where Success carries the zones and Error a message.
 */
package com.calvara.parentapp.ui.screens.safezones

import com.calvara.parentapp.data.model.SafeZone

sealed class SafeZoneState {
    object Idle : SafeZoneState()
    object Loading : SafeZoneState()
    data class Success(val zones: List<SafeZone>) : SafeZoneState()
    data class Error(val message: String) : SafeZoneState()
}
