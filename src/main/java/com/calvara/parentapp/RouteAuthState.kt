package com.calvara.parentapp

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.calvara.parentapp.ui.screens.auth.AuthState

/**
 * Routes the user after authentication state resolves:
 *  - SuccessNewUser  → profile setup
 *  - SuccessExistingUser with children → dashboard; without children → pairing
 *  - Idle → back to auth
 */
fun routeAuthState(
    activity: MainActivity,
    navController: NavHostController,
    authState: State<AuthState>
) {
    when (val auth = authState.value) {
        is AuthState.SuccessNewUser -> {
            val currentDest = navController.currentBackStackEntry?.destination?.route
            // Sync FCM token for this user
            activity.syncFcmTokenForUser(auth.uid)
            // Only navigates from auth, splash or an empty back stack, so a new user already past
            // those screens stays put.
            if (currentDest == "auth" || currentDest == "splash" || currentDest == null) {
                navController.navigate("profile_setup") {
                    // With no current entry, falls back to popping up to "auth".
                    popUpTo(currentDest ?: "auth") { inclusive = true }
                }
            }
        }
        is AuthState.SuccessExistingUser -> {
            // Sync FCM token for this user
            activity.syncFcmTokenForUser(auth.uid)
            if (auth.hasChildren) {
                navController.navigate("dashboard") {
                    // Clears the whole graph so Back cannot return to auth or splash.
                    popUpTo(navController.graph.id) { inclusive = true }
                }
            } else {
                navController.navigate("pairing") {
                    popUpTo(navController.graph.id) { inclusive = true }
                }
            }
        }
        is AuthState.Idle -> {
            val currentDest = navController.currentBackStackEntry?.destination?.route
            // Skips navigating when already on auth, so no duplicate auth entry is pushed.
            if (currentDest != "auth") {
                navController.navigate("auth") {
                    popUpTo(0) { inclusive = true }
                }
            }
        }
        else -> { /* Other states — no navigation change */ }
    }
}
