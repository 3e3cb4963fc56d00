/*
 * Runs whole parent journeys through MainActivity: pairing with a countdown code, the dashboard
 * and each screen it opens, profile changes, notification taps and the plan features the
 * subscription gives. The child's phone is simulated by writing the same Firebase documents it
 * would write, such as marking a pairing code used or reporting live state. Each test signs a
 * parent in before it starts, then launches the activity with start() and drives it through
 * Compose node lookups, with passTime() standing in for elapsed time. Every test calls start(), so
 * the scenario closed in close() always exists.
 */
package com.calvara.parentapp

import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.calvara.parentapp.data.model.Subscription
import com.calvara.parentapp.data.repository.UserRepository
import com.calvara.parentapp.ui.screens.subscription.SubscriptionViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 6, 7, 20, 21 and 22 as MainActivity joins them; the child's phone is played through the same Firebase calls. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp-xxhdpi")
class ParentJourneyTest {
    // MainActivity is launched per test (as createAndroidComposeRule would), so job 21 can launch it with an intent.
    private val compose = createEmptyComposeRule()
    /**
     * CleanFirebase wraps the compose rule, so Firebase state is cleared before any activity
     * starts and after it ends.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(CleanFirebase()).around(compose)
    private lateinit var scenario: ActivityScenario<MainActivity>
    private var parent = ""

    @Before fun signIn() { parent = signedInParent() }
    @After fun close() = scenario.close()

    // Notification taps name MainActivity, as this intent does.
    private fun tap() = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
    /**
     * Launches the activity, lets three units of time pass, waits for idle and then for the given
     * text, so every test begins from a screen it has confirmed.
     */
    private fun start(then: String, intent: Intent = tap()) {
        scenario = ActivityScenario.launch(intent)
        passTime(3); compose.waitForIdle(); see(then)
    }

    private val db get() = FirebaseFirestore.getInstance()
    private fun records(kind: String) = db.collection("identity").document(kind).collection("records")

    private fun see(text: String, substring: Boolean = false) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }
    private fun click(text: String) { compose.onNodeWithText(text).performClick(); compose.waitForIdle() }
    private fun type(field: String, value: String) = compose.onNodeWithText(field).performTextReplacement(value)
    private fun back(then: String = "Hello, Pat") {
        // Goes through the activity's OnBackPressedDispatcher, as a system back press would, and
        // then waits for the screen that should be shown next.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        see(then)
    }

    private val sixDigits = Regex("\\d{6}")
    /**
     * Finds the one node whose text is exactly six digits and returns that text; single() throws
     * when no code or more than one code is on screen.
     */
    private fun shownCode(): String = compose.onAllNodes(SemanticsMatcher("6-digit text") { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.any { sixDigits.matches(it.text) } == true
    }).fetchSemanticsNodes().single().config[SemanticsProperties.Text].first { sixDigits.matches(it.text) }.text

    /**
     * A zone for child1 named School, used by the alert text of job 21 and the zone list of job
     * 22.
     */
    private fun zone() = db.collection("telemetry").document("geofences").collection("zones").document("z1")
        .set(mapOf("childId" to "child1", "name" to "School", "radius" to 100.0))

    @Test fun job6_pairsAChildShowingACountdownCodeThenGrantsTheTrial() {
        start("Enter this code on your child's phone")
        val first = shownCode()
        see("Expires in 15:00")
        // The shown code's document records the signed-in parent as its owner.
        assertEquals(parent, db.collection("pairingCodes").document(first).get().result.getString("parentId"))
        // Two ticks take the countdown from 15:00 to 14:58.
        passTime(1); passTime(1) // one countdown tick each
        see("Expires in 14:58")
        click("Refresh code")
        // While the new code loads, shownCode() may throw, so runCatching turns that into "not
        // yet" until a different code appears.
        compose.waitUntil(5_000) { runCatching { shownCode() != first }.getOrDefault(false) }
        val code = shownCode()
        // The child's phone joins the family and marks the code used.
        pairedChild(parent)
        // Marking the code used with a childId is what the parent's screen waits for before it
        // returns to the dashboard.
        db.collection("pairingCodes").document(code).update(mapOf("used" to true, "childId" to "child1"))
        see("Hello, Pat"); see("Sam")
        val trial = records("subscriptions").document(parent).get().result
        assertEquals("PREMIUM", trial.getString("planTier"))
        assertEquals("trial", trial.getString("paymentStatus"))
        // The time left, in ms, is divided by 3,600,000 to get hours and by 24 to get days, so a
        // trial of 259,200,000 ms gives 3.0 days within 0.01.
        val days = (trial.getDate("expiryDate")!!.time - System.currentTimeMillis()) / 3_600_000.0 / 24
        assertEquals(3.0, days, 0.01)

        // "Add child" after that pairing shows a new code and stays there until the second child uses it.
        click("Add child")
        see("Enter this code on your child's phone")
        val second = shownCode()
        // Time passes while the second code is unused, and the pairing screen must stay on top
        // instead of returning to the dashboard.
        passTime(2); compose.waitForIdle()
        compose.onNodeWithText("Enter this code on your child's phone").assertExists()
        pairedChild(parent, "child2", "Kim")
        db.collection("pairingCodes").document(second).update(mapOf("used" to true, "childId" to "child2"))
        see("Kim"); see("Sam")
    }

    @Test fun job7_dashboardShowsTheChildAndOpensEachScreen() {
        pairedChild(parent)
        start("Sam")
        see("Hello, Pat"); see("No location yet")
        // The child's phone reports its state.
        FirebaseDatabase.getInstance().getReference("live_location/child1")
            .setValue(mapOf("batteryLevel" to 80, "charging" to true, "status" to "Online", "lat" to 1.0, "lng" to 2.0))
        db.collection("telemetry").document("alerts").collection("active").document("a1")
            .set(mapOf("childId" to "child1", "alertType" to "SOS", "timestamp" to 1L))
        db.collection("control").document("commands").collection("records").document("child1").collection("queue")
            .document("q1").set(mapOf("commandType" to "ACCESS_REQUEST", "status" to "PENDING"))
        see("Online"); see("Battery: 80% (charging)")
        see("SOS active: tap to view SOS history"); see("1 pending access request")

        // Each dashboard action is paired with a text that only its screen shows; the test goes
        // back to the dashboard after each one.
        mapOf(
            "Live location" to "Tracking Sam", "History" to "Location history", "Safe zones" to "Create zone",
            "SOS history" to "SOS history: Sam", "Screen time" to "Screen Time", "Access control" to "Access Control",
            "Safety settings" to "Safety Settings", "Reports" to "View live report"
        ).forEach { (action, screen) -> click(action); see(screen); back() }
        click("Profile"); see("Save profile"); back()
        click("Add child"); see("Pair a child's phone"); back()

        // Deleting the child suspends the parent_child membership and flags the child's user
        // record instead of removing either one.
        click("Delete child"); click("Delete")
        see("No children paired yet")
        assertEquals("SUSPENDED", records("memberships").document("${parent}_child1").get().result.getString("status"))
        assertEquals(true, records("users").document("child1").get().result.getBoolean("isDeleted"))
        click("Sign out")
        see("Sign in or create an account")
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test fun job20_profileUpdatesNamePasswordEmailAndPlan() {
        pairedChild(parent)
        // A code generated before launch must appear on the profile screen as the active code.
        val code = runBlocking { UserRepository().generatePairingCode(parent) }.getOrThrow()
        start("Sam")
        click("Profile")
        see("Name: Pat"); see("Phone: +15550100"); see("Email: $PARENT_EMAIL"); see("Active pairing code: $code")

        type("Name", "Alex"); click("Save profile")
        see("Profile updated successfully!"); see("Name: Alex")
        assertEquals("Alex", records("users").document(parent).get().result.getString("name"))
        click("Dismiss")

        type("Current password", "wrong-one"); type("New password", "newsecret"); click("Change password")
        see("Incorrect password. Please try again."); click("Dismiss")
        // The failed attempt left "newsecret" in the New password field, so only the current
        // password is replaced here.
        type("Current password", PARENT_PASSWORD); click("Change password")
        see("Password updated successfully!"); click("Dismiss")
        // The new password is the one the email change now reauthenticates with.
        type("Current password", "newsecret"); type("New email", "new@example.com"); click("Change email")
        see("Verification link sent to new@example.com", substring = true)
        assertNotNull(FirebaseAuth.getInstance().lastVerificationCode("new@example.com"))
        // The user record's email changes as soon as the verification link is sent.
        assertEquals("new@example.com", records("users").document(parent).get().result.getString("email"))

        click("PREMIUM")
        see("Plan updated to PREMIUM for demo purposes.")
        assertEquals("PREMIUM", records("subscriptions").document(parent).get().result.getString("planTier"))
        click("Sign out")
        see("Sign in or create an account")
    }

    @Test fun job21_notificationIntentsOpenTheirScreenOverTheDashboard() {
        pairedChild(parent)
        zone()
        // A tap while the app is not running launches it with the extras; later taps arrive as new intents.
        // Recreated from saved state, the activity has handled its tap already.
        val restored = Robolectric.buildActivity(MainActivity::class.java, tap().putExtra("childId", "child1")).setup(Bundle())
        passTime(3); compose.waitForIdle(); see("Hello, Pat")
        assertTrue(compose.onAllNodesWithText("SOS history: Sam").fetchSemanticsNodes().isEmpty())
        restored.pause().stop().destroy()
        // A cold launch carrying only childId opens that child's SOS history.
        start("SOS history: Sam", tap().putExtra("childId", "child1"))
        back()
        fun deliver(intent: Intent) = scenario.onActivity {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent)
        }
        // A tap that names LIVE_TRACKING and a zone opens live tracking with that zone's alert;
        // the alert text takes its name from the zone document.
        deliver(tap().putExtra("SCREEN", "LIVE_TRACKING").putExtra("CHILD_ID", "child1").putExtra("ZONE_ID", "z1"))
        see("Tracking Child"); see("Geofence alert for School")
        back()
        deliver(tap().putExtra("SCREEN", "SOS_HISTORY").putExtra("CHILD_ID", "child1"))
        see("SOS history: Sam"); back()
        // A new intent that carries only childId opens SOS history, as it does on a cold launch.
        deliver(tap().putExtra("childId", "child1"))
        see("SOS history: Sam"); back()
    }

    @Test fun job22_planFeaturesFollowTheSubscriptionRecord() {
        pairedChild(parent)
        zone()
        records("subscriptions").document(parent).set(mapOf("planTier" to "STANDARD", "paymentStatus" to "ACTIVE"))
        // Signing out and in again makes the activity load the STANDARD record at login rather
        // than at launch.
        FirebaseAuth.getInstance().signOut()
        start("Login")
        type("Email", PARENT_EMAIL); type("Password", PARENT_PASSWORD); click("Login"); see("Sam")
        lateinit var plan: StateFlow<Subscription>
        // Reads the SubscriptionViewModel stored under the parent's id in the activity's
        // ViewModelStore.
        scenario.onActivity { plan = ViewModelProvider(it)[parent, SubscriptionViewModel::class.java].currentPlan }
        compose.waitUntil(5_000) { plan.value.planTier == "STANDARD" }
        assertEquals(listOf("unlimited_geofencing", "real_time_tracking", "sos_alerts"), plan.value.features)
        click("Safe zones"); see("School")
        // STANDARD includes unlimited_geofencing, so a second zone can be created and no one-zone
        // notice is shown.
        compose.onNodeWithText("Create zone").assertIsEnabled()
        assertTrue(compose.onAllNodesWithText("one safe zone", substring = true).fetchSemanticsNodes().isEmpty())

        // With no subscription record the plan falls back to BASIC, which allows one zone per
        // child and has no features.
        records("subscriptions").document(parent).delete()
        see("Your plan allows one safe zone per child. Upgrade for unlimited zones.")
        compose.onNodeWithText("Create zone").assertIsNotEnabled()
        assertEquals("BASIC", plan.value.planTier)
        assertEquals(emptyList<String>(), plan.value.features)
    }
}
