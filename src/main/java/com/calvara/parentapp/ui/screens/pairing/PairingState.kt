/*
 * Lists the pairing screen's states: idle, generating, showing a code with its seconds left,
 * expired, success, or an error message.
 */
package com.calvara.parentapp.ui.screens.pairing

sealed class PairingState {
    object Idle : PairingState()
    object Generating : PairingState()
    data class DisplayingCode(val code: String, val timeRemainingSecs: Long) : PairingState()
    object Expired : PairingState()
    object Success : PairingState()
    data class Error(val message: String) : PairingState()
}
