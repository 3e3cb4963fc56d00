/*
 * Models a profile update as one of five states: idle, loading, success or error with a message,
 * or needing re-authentication. Sealed, so a when can cover every case.
 */
package com.calvara.parentapp.ui.screens.profile

// ─────────────────────────────────────────────────────────────────────────
//  Update state
// ─────────────────────────────────────────────────────────────────────────

sealed class ProfileUpdateState {
    object Idle                         : ProfileUpdateState()
    object Loading                      : ProfileUpdateState()
    data class Success(val message: String) : ProfileUpdateState()
    data class Error(val message: String)   : ProfileUpdateState()
    object RequiresReauth               : ProfileUpdateState()
}
