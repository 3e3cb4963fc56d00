package com.calvara.parentapp

import androidx.compose.runtime.State
import com.calvara.parentapp.ui.screens.pairing.PairingState

/**
 * Triggers a re-check of the existing pairing code while the pairing state is idle.
 */
fun checkPairingCodeIfIdle(activity: MainActivity, pairingState: State<PairingState>) {
    if (pairingState.value is PairingState.Idle) {
        // Each call made while the state is Idle triggers another check.
        activity.pairingViewModel.checkExistingPairingCode()
    }
}
