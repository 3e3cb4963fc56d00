/*
 * Consumes the intent stored on the activity: it opens live tracking or SOS history above the
 * dashboard, then clears the intent so it acts only once.
 */
package com.calvara.parentapp

import androidx.navigation.NavHostController
import java.net.URLEncoder

/**
 * Handles a pending intent action by navigating to the screen it names (LIVE_TRACKING or SOS_HISTORY).
 */
fun handlePendingIntent(activity: MainActivity, navController: NavHostController) {
    activity.pendingIntentAction?.let { intent ->
        val screen = intent.getStringExtra("SCREEN")
        val childId = intent.getStringExtra("CHILD_ID")
        val zoneId = intent.getStringExtra("ZONE_ID")

        // Both targets need a child id. Without one, or with any other SCREEN value, nothing
        // navigates, but the intent is still cleared.
        if (screen == "LIVE_TRACKING" && childId != null) {
            val encodedName = URLEncoder.encode("Child", "UTF-8")
            var route = "live_location/$childId/$encodedName"
            // For example, child 7 with zone 3 gives live_location/7/Child?zoneId=3.
            if (zoneId != null) route += "?zoneId=$zoneId"
            navController.navigate(route) {
                popUpTo("dashboard") { inclusive = false }
            }
        } else if (screen == "SOS_HISTORY" && childId != null) {
            navController.navigate("sos_history/$childId") {
                popUpTo("dashboard") { inclusive = false }
            }
        }
        activity.pendingIntentAction = null
    }
}
