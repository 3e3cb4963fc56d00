/*
 * Hosts the whole parent app as a single activity: it starts Firebase, refreshes this device's
 * messaging token, and builds a Compose navigation graph whose screens share the activity's auth
 * and pairing view models. The auth state collected from the view model decides the route, and a
 * launch or new intent is handled only once the dashboard is on the back stack. SOS permission
 * setup runs as a chain: the start call, requestPostNotifications, the permission-dialog callback,
 * and onResume each hand control back to the helper. The sosSetupInProgress flag carries that
 * chain across a trip to a system settings screen. The messaging token is merged into two
 * Firestore user documents.
 */
package com.calvara.parentapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.calvara.parentapp.permissions.SosPermissionsHelper
import com.calvara.parentapp.ui.screens.accesscontrol.AccessControlScreen
import com.calvara.parentapp.ui.screens.auth.AuthScreen
import com.calvara.parentapp.ui.screens.auth.AuthState
import com.calvara.parentapp.ui.screens.auth.AuthViewModel
import com.calvara.parentapp.ui.screens.dashboard.DashboardScreen
import com.calvara.parentapp.ui.screens.geofencehistory.GeofenceHistoryScreen
import com.calvara.parentapp.ui.screens.history.HistoryScreen
import com.calvara.parentapp.ui.screens.livelocation.LiveLocationScreen
import com.calvara.parentapp.ui.screens.pairing.PairingScreen
import com.calvara.parentapp.ui.screens.pairing.PairingViewModel
import com.calvara.parentapp.ui.screens.profile.ProfileManagementScreen
import com.calvara.parentapp.ui.screens.profile.ProfileSetupScreen
import com.calvara.parentapp.ui.screens.reports.ReportsScreen
import com.calvara.parentapp.ui.screens.safetysettings.SafetySettingsScreen
import com.calvara.parentapp.ui.screens.safezones.CreateZoneScreen
import com.calvara.parentapp.ui.screens.safezones.ZoneListScreen
import com.calvara.parentapp.ui.screens.screentime.ScreenTimeScreen
import com.calvara.parentapp.ui.screens.sos.SosHistoryScreen
import com.calvara.parentapp.ui.screens.subscription.SubscriptionViewModel
import com.calvara.parentapp.ui.theme.ParentAppTheme

class MainActivity : ComponentActivity() {

    /**
     * Scoped to the activity, so one instance survives configuration changes and is shared by the
     * auth, profile setup, dashboard and profile routes below.
     */
    private val authViewModel: AuthViewModel by viewModels()
    /**
     * Scoped to the activity rather than to the pairing destination, so pairing state outlives
     * leaving and re-entering the pairing route.
     */
    internal val pairingViewModel: PairingViewModel by viewModels()

    // Latest launch or new intent, handled by the navigation host
    internal var pendingIntentAction by mutableStateOf<Intent?>(null)

    /**
     * Registered as a property initializer because activity-result launchers must be registered
     * before the activity reaches the started state. The callback runs once per dialog answer, and
     * both outcomes continue the setup flow, so a refusal does not stall the later steps.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            Toast.makeText(this, "Notifications enabled for SOS alerts", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "Without notifications, SOS alerts may not reach this phone", Toast.LENGTH_LONG).show()
        }
        // Continue setup flow after notification permission handling
        window.decorView.post {
            // Posted to the view's message queue so the next setup step starts after this result
            // callback has returned, not inside it.
            SosPermissionsHelper.continueSetupFlow(
                this,
                onRequestPostNotifications = { requestPostNotifications() },
                onUserOpenedSettingsForOverlay = { sosSetupInProgress = true }
            )
        }
    }

    /** True after the user was sent to a settings screen; the setup flow continues when they return. */
    private var sosSetupInProgress = false

    override fun onResume() {
        super.onResume()
        // The flag is reset before posting, so a second resume without another settings trip does
        // not resume the flow twice. The callback sets it again if the helper sends the user to
        // settings once more.
        if (sosSetupInProgress) {
            sosSetupInProgress = false
            window.decorView.post {
                SosPermissionsHelper.continueSetupFlow(
                    this,
                    onRequestPostNotifications = { requestPostNotifications() },
                    onUserOpenedSettingsForOverlay = { sosSetupInProgress = true }
                )
            }
        }
    }

    /**
     * Stored in Compose state so the intent effect in setContent, which is keyed on it, runs again
     * for this intent. setIntent makes later getIntent calls return it instead of the launch
     * intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        pendingIntentAction = intent
        setIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before any Firebase getInstance call further down in onCreate.
        FirebaseApp.initializeApp(this)

        // Clear Firestore's local cache on start
        try {
            // Called before anything else in this activity touches Firestore. Failures reported
            // through the returned Task are not observed; the catch only covers exceptions thrown
            // synchronously.
            FirebaseFirestore.getInstance().clearPersistence()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Fetch and log FCM token
        logFCMToken()

        // Check whether a user is already signed in
        authViewModel.checkCurrentUser()

        // Capture the launch intent; an activity recreated from saved state has handled it already
        if (savedInstanceState == null) pendingIntentAction = intent

        // Set before setContent so the Scaffold's innerPadding includes the system bar insets.
        enableEdgeToEdge()

        // Start SOS permission setup flow after first frame
        window.decorView.post {
            // Posted so the permission dialogs start only after the activity's first frame is laid
            // out, rather than during onCreate.
            SosPermissionsHelper.startSetupFlow(
                this,
                onRequestPostNotifications = { requestPostNotifications() },
                onUserOpenedSettingsForOverlay = { sosSetupInProgress = true }
            )
        }

        setContent {
            ParentAppTheme {
                // The State holder itself is passed to routeAuthState as well as the delegated
                // value, so the routing code can read the latest state rather than the snapshot
                // that started the effect.
                val authStateHolder = authViewModel.authState.collectAsState()
                val authState by authStateHolder
                val navController = rememberNavController()

                // Navigate according to the auth state (new user → profile setup, existing user →
                // dashboard or pairing, signed out → auth)
                LaunchedEffect(authState) {
                    // Keyed on authState, so each new state cancels the previous routing coroutine
                    // and starts a new one.
                    routeAuthState(this@MainActivity, navController, authStateHolder)
                }

                // Used as an effect key so the intent handling below runs again after every
                // navigation, in particular when the dashboard first arrives.
                val currentEntry by navController.currentBackStackEntryAsState()

                // Handle the pending intent once, over the dashboard once it is in place, so the
                // auth routing does not pop the screen it opens.
                LaunchedEffect(pendingIntentAction, currentEntry) {
                    // Waits until "dashboard" is anywhere on the back stack. For example, at
                    // launch the stack is [splash], so the effect returns; once auth routing
                    // pushes the dashboard, currentEntry changes and the effect runs again with
                    // the intent still pending.
                    if (navController.currentBackStack.value.none { it.destination.route == "dashboard" }) return@LaunchedEffect
                    // An intent without a childId extra is a notification tap (SCREEN, CHILD_ID,
                    // ZONE_ID), which handlePendingIntent routes or drops.
                    val childId = pendingIntentAction?.getStringExtra("childId")
                    if (childId == null) {
                        handlePendingIntent(this@MainActivity, navController)
                        return@LaunchedEffect
                    }
                    // Cleared before navigating. The navigation changes currentEntry and reruns
                    // this effect, and the cleared value stops sos_history/c1 from being pushed a
                    // second time for an intent carrying childId "c1".
                    pendingIntentAction = null
                    navController.navigate("sos_history/$childId")
                }

                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    // The start destination is always "splash"
                    // Keyed on the signed-in parent, so a sign-in after start loads that parent's plan.
                    val subscriptionVm: SubscriptionViewModel = androidx.lifecycle.viewmodel.compose.viewModel(key = (authState as? AuthState.SuccessExistingUser)?.uid)
                    val currentPlan by subscriptionVm.currentPlan.collectAsState()
                    // Read outside the NavHost so a plan change recomposes the zone list with the
                    // new features.
                    val planFeatures = currentPlan.features

                    NavHost(
                        navController = navController,
                        startDestination = "splash",
                        modifier = Modifier.padding(innerPadding)
                    ) {
                        // Splash shown until the auth-state effect routes to auth, profile setup,
                        // pairing or the dashboard.
                        composable("splash", content = ComposableSingletonsMainActivityKt.splashContent)

                        // SOS History
                        composable("sos_history/{childId}") { backStackEntry ->
                            val childId = backStackEntry.arguments?.getString("childId") ?: ""
                            // A missing childId argument becomes an empty string rather than null.
                            // The same fallback is used by every route with a childId argument.
                            SosHistoryScreen(childId = childId, onBack = { navController.popBackStack() })
                        }

                        // Screen Time
                        composable("screen_time/{childId}") { backStackEntry ->
                            val childId = backStackEntry.arguments?.getString("childId") ?: ""
                            ScreenTimeScreen(childId = childId, onBack = { navController.popBackStack() })
                        }

                        // Access Control
                        composable("access_control/{childId}") { backStackEntry ->
                            val childId = backStackEntry.arguments?.getString("childId") ?: ""
                            AccessControlScreen(childId = childId, onBack = { navController.popBackStack() })
                        }

                        // Safety Settings
                        composable("safety_settings/{childId}") { backStackEntry ->
                            val childId = backStackEntry.arguments?.getString("childId") ?: ""
                            SafetySettingsScreen(childId = childId, onBack = { navController.popBackStack() })
                        }

                        composable("auth") {
                            // Receives the live authState, so this screen recomposes on every auth
                            // change. Each callback only forwards to the activity's auth view
                            // model.
                            AuthScreen(
                                state = authState,
                                onLoginClick = { em, ps -> authViewModel.loginWithEmailAndPassword(em, ps) },
                                onRegisterClick = { em, ps -> authViewModel.registerWithEmailAndPassword(em, ps) },
                                onGoogleClick = { authViewModel.signInWithGoogle(this@MainActivity) },
                                onResetState = { authViewModel.resetState() },
                                onSignOut = { authViewModel.signOutAndReset() },
                                onDeleteAccount = { authViewModel.deleteUnverifiedUserAndReset() }
                            )
                        }

                        composable("profile_setup") {
                            ProfileSetupScreen(
                                state = authState,
                                onConfirm = { name, phone -> authViewModel.saveUserProfile(name, phone) },
                                onSignOut = { authViewModel.signOut(this@MainActivity) }
                            )
                        }

                        composable("pairing") {
                            val pairingState by pairingViewModel.pairingState.collectAsState()

                            // Keyed on Unit, so a fresh code is requested each time the pairing
                            // destination enters composition, e.g. on every navigation to it from
                            // the dashboard. onRefreshCode below covers manual refreshes.
                            LaunchedEffect(Unit) {
                                pairingViewModel.generateNewPairingCode()
                            }

                            PairingScreen(
                                state = pairingState,
                                onRefreshCode = { pairingViewModel.generateNewPairingCode() },
                                onPaired = {
                                    authViewModel.checkCurrentUser()
                                    navController.navigate("dashboard") {
                                        // onPaired first rechecks the signed-in user so the auth
                                        // state reflects the new pairing. Popping pairing
                                        // inclusively keeps Back on the dashboard from returning
                                        // to the pairing screen.
                                        popUpTo("pairing") { inclusive = true }
                                    }
                                }
                            )
                        }

                        composable("dashboard") {
                            // Created inside a NavHost destination, so it belongs to the
                            // dashboard's back stack entry and keeps its child list while child
                            // screens are pushed on top.
                            val dashboardVm: com.calvara.parentapp.ui.screens.dashboard.DashboardViewModel = androidx.lifecycle.viewmodel.compose.viewModel()
                            val parentName by dashboardVm.parentDisplayName.collectAsState()

                            // parentEmail is empty unless the auth state is SuccessExistingUser.
                            // Child names go into the live location and history routes as given,
                            // and those destinations URL-decode them. For reports, the name is
                            // looked up in the current child list ("Child" if no uid matches) and
                            // stored on the dashboard entry's saved state handle before
                            // navigating.
                            DashboardScreen(
                                parentEmail = (authState as? AuthState.SuccessExistingUser)?.email ?: "",
                                parentName = parentName,
                                onSignOut = { authViewModel.signOut(this@MainActivity) },
                                onNavigateToPairing = { navController.navigate("pairing") },
                                onNavigateToProfile = { navController.navigate("profile") },
                                onNavigateToLocation = { childId, childName ->
                                    navController.navigate("live_location/$childId/$childName")
                                },
                                onNavigateToHistory = { childId, childName ->
                                    navController.navigate("history/$childId/$childName")
                                },
                                onNavigateToZones = { childId ->
                                    navController.navigate("zone_list/$childId")
                                },
                                onNavigateToSos = { childId ->
                                    navController.navigate("sos_history/$childId")
                                },
                                onNavigateToScreenTime = { childId ->
                                    navController.navigate("screen_time/$childId")
                                },
                                onNavigateToAccessControl = { childId ->
                                    navController.navigate("access_control/$childId")
                                },
                                onNavigateToSafetySettings = { childId ->
                                    navController.navigate("safety_settings/$childId")
                                },
                                onNavigateToReports = { childId ->
                                    // Get child name from dashboard ViewModel state
                                    val childName = dashboardVm.childrenList.value
                                        .firstOrNull { it.uid == childId }?.name ?: "Child"
                                    // Pass the child name to the reports screen via the saved state handle
                                    navController.currentBackStackEntry
                                        ?.savedStateHandle
                                        ?.set("childName", childName)
                                    navController.navigate("reports/$childId")
                                },
                                viewModel = dashboardVm
                            )
                        }

                        composable("zone_list/{childId}") { backStackEntry ->
                            val childId = backStackEntry.arguments?.getString("childId") ?: ""
                            // Receives the plan features collected above; the child id comes from
                            // the route.
                            ZoneListScreen(
                                childId = childId,
                                planFeatures = planFeatures,
                                onBack = { navController.popBackStack() },
                                onCreateZone = { navController.navigate("create_zone/$childId") },
                                onGeofenceHistory = { navController.navigate("geofence_history/$childId") }
                            )
                        }

                        composable("create_zone/{childId}") { backStackEntry ->
                            val childId = backStackEntry.arguments?.getString("childId") ?: ""
                            // After a zone is created, the back stack is popped to the matching
                            // zone_list entry, keeping it, so create_zone is removed and the list
                            // is shown again.
                            CreateZoneScreen(
                                childId = childId,
                                onBackClick = { navController.popBackStack() },
                                onZoneCreated = { navController.popBackStack("zone_list/$childId", inclusive = false) }
                            )
                        }

                        // zoneId is an optional query argument: it is nullable with a null
                        // default. For example, "live_location/c1/Ann" matches with zoneId null,
                        // and "live_location/c1/Ann?zoneId=z9" gives "z9".
                        composable(
                            route = "live_location/{childId}/{childName}?zoneId={zoneId}",
                            arguments = listOf(
                                androidx.navigation.navArgument("childId") { type = androidx.navigation.NavType.StringType },
                                androidx.navigation.navArgument("childName") { type = androidx.navigation.NavType.StringType },
                                androidx.navigation.navArgument("zoneId") {
                                    type = androidx.navigation.NavType.StringType
                                    nullable = true
                                    // A null default lets callers leave out the query part
                                    // entirely, as the dashboard callback does.
                                    defaultValue = null
                                }
                            )
                        ) { backStackEntry ->
                            val childId = backStackEntry.arguments?.getString("childId") ?: ""
                            // Kept in its route form so the history link below can forward it
                            // without encoding it again.
                            val childNameEncoded = backStackEntry.arguments?.getString("childName") ?: ""
                            val zoneId = backStackEntry.arguments?.getString("zoneId")
                            // URLDecoder turns percent escapes back into characters and '+' into a
                            // space, so "Ann%20Lee" and "Ann+Lee" both become "Ann Lee".
                            val childName = java.net.URLDecoder.decode(childNameEncoded, "UTF-8")
                            
                            LiveLocationScreen(
                                childId = childId,
                                childName = childName,
                                zoneId = zoneId,
                                onBackClick = { navController.popBackStack() },
                                onHistoryClick = { navController.navigate("history/$childId/$childNameEncoded") },
                                onGeofenceHistoryClick = { navController.navigate("geofence_history/$childId") }
                            )
                        }

                        composable("history/{childId}/{childName}") { backStackEntry ->
                            val childId = backStackEntry.arguments?.getString("childId") ?: ""
                            val childNameEncoded = backStackEntry.arguments?.getString("childName") ?: ""
                            // Decoded the same way as on the live location route, since that route
                            // forwards the name in its route form.
                            val childName = java.net.URLDecoder.decode(childNameEncoded, "UTF-8")
                            HistoryScreen(
                                childId = childId,
                                childName = childName,
                                onBack = { navController.popBackStack() }
                            )
                        }

                        composable("geofence_history/{childId}") { backStackEntry ->
                            val childId = backStackEntry.arguments?.getString("childId") ?: ""
                            GeofenceHistoryScreen(
                                childId = childId,
                                onBack = { navController.popBackStack() }
                            )
                        }

                        // Declares childId as a string argument explicitly; the child name does
                        // not travel in the route.
                        composable("reports/{childId}",
                            arguments = listOf(androidx.navigation.navArgument("childId") { type = androidx.navigation.NavType.StringType })
                        ) { backStackEntry ->
                            val childId = backStackEntry.arguments?.getString("childId") ?: ""
                            // Read from the previous entry, which is the dashboard entry that
                            // stored the name. If that entry has no name, e.g. because reports was
                            // reached another way, "Child" is used.
                            val childName = navController.previousBackStackEntry
                                ?.savedStateHandle
                                ?.get<String>("childName") ?: "Child"
                            
                            ReportsScreen(
                                childId = childId,
                                childName = childName,
                                onBack = { navController.popBackStack() }
                            )
                        }

                        composable("profile") {
                            // Signing out also navigates straight to auth rather than waiting only
                            // for the auth-state effect.
                            ProfileManagementScreen(
                                onBack = { navController.popBackStack() },
                                onSignOut = {
                                    authViewModel.signOut(this@MainActivity)
                                    navController.navigate("auth") {
                                        // popUpTo(0) inclusive empties the whole back stack, so
                                        // auth becomes the only entry and Back leaves the app
                                        // instead of returning to signed-in screens.
                                        popUpTo(0) { inclusive = true }
                                    }
                                }
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Every path continues the setup flow exactly once: directly when no dialog is needed, or from
     * the launcher callback after the dialog.
     */
    private fun requestPostNotifications() {
        // Below API 33, posting notifications needs no runtime permission, so the flow moves
        // straight to its next step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            SosPermissionsHelper.continueSetupFlow(
                this,
                onRequestPostNotifications = { requestPostNotifications() },
                onUserOpenedSettingsForOverlay = { sosSetupInProgress = true }
            )
            return
        }
        // Already granted, so no dialog is shown and the flow continues at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            SosPermissionsHelper.continueSetupFlow(
                this,
                onRequestPostNotifications = { requestPostNotifications() },
                onUserOpenedSettingsForOverlay = { sosSetupInProgress = true }
            )
            return
        }
        // The result arrives in requestPermissionLauncher's callback, which resumes the flow.
        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Fetches the FCM token, syncs it for the signed-in user and logs it.
     */
    private fun logFCMToken() {
        // Token retrieval is asynchronous; the listener runs once with either a token or a
        // failure.
        com.google.firebase.messaging.FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    android.util.Log.w("MainActivity", "Fetching FCM registration token failed", task.exception)
                    return@addOnCompleteListener
                }

                // Get new FCM registration token
                val token = task.result
                // When no user is signed in yet, the token is only logged here and nothing is
                // written to Firestore.
                val uid = FirebaseAuth.getInstance().currentUser?.uid
                if (uid != null) {
                    // The token just fetched is passed on so syncFcmTokenForUser does not request
                    // it a second time.
                    syncFcmTokenForUser(uid, cachedToken = token)
                }
                android.util.Log.d("MainActivity", "FCM Token: $token")
            }
    }

    /**
     * Writes the token for uid, using cachedToken when given and otherwise fetching one first.
     */
    internal fun syncFcmTokenForUser(uid: String, cachedToken: String? = null) {
        // The same payload is merged into two documents. arrayUnion adds the token only if
        // fcmTokens does not already contain it, so repeated syncs do not create duplicates, and
        // merge keeps the documents' other fields. Success and failure are logged only for the
        // second write.
        val syncToken: (String) -> Unit = { token ->
            val firestore = FirebaseFirestore.getInstance()
            val payload = mapOf(
                "uid" to uid,
                "fcmTokens" to FieldValue.arrayUnion(token)
            )
            firestore.collection("users")
                .document(uid)
                .set(payload, SetOptions.merge())
            firestore.collection("identity")
                .document("users")
                .collection("records")
                .document(uid)
                .set(payload, SetOptions.merge())
                .addOnSuccessListener {
                    android.util.Log.d("MainActivity", "FCM token synced for user $uid")
                }
                .addOnFailureListener { e ->
                    android.util.Log.e("MainActivity", "Failed to sync FCM token for user $uid", e)
                }
        }
        // A supplied token skips the asynchronous fetch entirely.
        if (cachedToken != null) {
            syncToken(cachedToken)
            return
        }
        // Without a cached token, a fetch failure is logged and nothing is written.
        com.google.firebase.messaging.FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    android.util.Log.w("MainActivity", "Unable to fetch token for sync", task.exception)
                    return@addOnCompleteListener
                }
                syncToken(task.result)
            }
    }
}
