package com.calvara.parentapp.ui.screens.auth

/**
 * States of the login/signup flow.
 */
sealed class AuthState {
    /** Initial state */
    object Idle : AuthState()

    /** An operation is in progress */
    object Loading : AuthState()

    /** An existing user was authenticated. */
    data class SuccessExistingUser(val uid: String, val email: String, val hasChildren: Boolean = false) : AuthState()

    /** A new user was registered. */
    data class SuccessNewUser(val uid: String, val email: String, val name: String? = null, val hasChildren: Boolean = false) : AuthState()

    /** A verification email was sent. */
    object VerificationEmailSent : AuthState()

    /** An error occurred during authentication. Includes the error message. */
    data class Error(val message: String) : AuthState()
}
