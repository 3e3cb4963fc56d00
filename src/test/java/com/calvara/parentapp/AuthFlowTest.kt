package com.calvara.parentapp

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.calvara.parentapp.ui.screens.auth.AuthState
import com.calvara.parentapp.ui.screens.auth.AuthViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowServiceManager

/** Jobs 1–5 (start and route, register, log in, Google sign-in, profile setup) through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {
    private val auth get() = FirebaseAuth.getInstance()
    private val compose = createAndroidComposeRule<MainActivity>()

    /** What each test needs stored before MainActivity starts, by test name. */
    private val seeds = mapOf<String, () -> Unit>(
        "parentWithChildStartsOnDashboard" to { pairedChild(signedInParent()) },
        "parentWithoutChildStartsOnPairing" to { signedInParent() },
        "parentWithoutPhoneStartsOnProfileSetup" to { signedInParent(phone = null) },
        "profileSetupSavesProfileAndRoutes" to {
            val uid = signedInParent(phone = null)
            usersDoc(uid).set(mapOf("fcmTokens" to listOf("t1")))
        },
        "profileSetupSignOutReturnsToAuth" to { signedInParent(phone = null) },
    )
    private val seed = object : TestWatcher() {
        override fun starting(description: Description) { seeds[description.methodName]?.invoke() }
    }
    @get:Rule val rules: RuleChain = RuleChain.outerRule(CleanFirebase()).around(seed).around(compose)

    private fun usersDoc(uid: String) =
        FirebaseFirestore.getInstance().collection("identity").document("users").collection("records").document(uid)

    private fun startRouting() {
        passTime(3)
        compose.waitForIdle()
    }

    private fun awaitText(text: String) {
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text).assertIsDisplayed()
    }

    private fun fill(email: String, password: String) {
        compose.onNodeWithText("Email").performTextReplacement(email)
        compose.onNodeWithText("Password").performTextReplacement(password)
    }

    @Test fun parentWithChildStartsOnDashboard() {
        startRouting()
        awaitText("Hello, Pat")
    }

    @Test fun parentWithoutChildStartsOnPairing() {
        startRouting()
        awaitText("Pair a child's phone")
    }

    @Test fun parentWithoutPhoneStartsOnProfileSetup() {
        startRouting()
        awaitText("Complete your profile")
    }

    @Test fun registerSendsVerificationThenBackOrDeleteReturnsToForm() {
        startRouting()
        fill("new@example.com", "secret123")
        compose.onNodeWithText("Register").performClick()
        awaitText("Check your inbox")
        assertFalse(auth.currentUser!!.isEmailVerified)
        assertNotNull(auth.lastVerificationCode("new@example.com"))

        compose.onNodeWithText("Back to login").performClick()
        awaitText("Login")

        fill("typo@example.con", "secret123")
        compose.onNodeWithText("Register").performClick()
        awaitText("Check your inbox")
        compose.onNodeWithText("Wrong email? Delete and start over").performClick()
        awaitText("Login")
        assertNull(auth.currentUser)
        assertFalse(auth.signInWithEmailAndPassword("typo@example.con", "secret123").isSuccessful)
        assertTrue(auth.signInWithEmailAndPassword("new@example.com", "secret123").isSuccessful)
    }

    @Test fun loginRefusesUnverifiedThenRoutesVerified() {
        startRouting()
        auth.createUserWithEmailAndPassword("late@example.com", "secret123")
        pairedChild(signedInParent())
        auth.signOut()

        fill("late@example.com", "secret123")
        compose.onNodeWithText("Login").performClick()
        awaitText("Please verify your email address to log in.")
        assertNull(auth.currentUser)

        fill(PARENT_EMAIL, PARENT_PASSWORD)
        compose.onNodeWithText("Login").performClick()
        awaitText("Hello, Pat")
    }

    @Test fun googleSignInWithoutProviderShowsError() {
        // No Credential Manager service and no Play services provider on this device.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        startRouting()
        compose.onNodeWithText("Sign in with Google").performClick()
        val vm = ViewModelProvider(compose.activity)[AuthViewModel::class.java]
        compose.waitUntil(5_000) { vm.authState.value is AuthState.Error }
        val message = (vm.authState.value as AuthState.Error).message
        awaitText(message)
    }

    @Test fun profileSetupSavesProfileAndRoutes() {
        startRouting()
        awaitText("Complete your profile")
        compose.onNodeWithText("Name").performTextReplacement("Robin")
        compose.onNodeWithText("Phone").performTextReplacement("+15550123")
        compose.onNodeWithText("Confirm").performClick()
        awaitText("Pair a child's phone")
        val saved = usersDoc(auth.currentUser!!.uid).get().result
        assertEquals("Robin", saved.getString("name"))
        assertEquals("+15550123", saved.getString("phoneNumber"))
        assertEquals(listOf("t1"), saved.get("fcmTokens"))
    }

    @Test fun profileSetupSignOutReturnsToAuth() {
        startRouting()
        awaitText("Complete your profile")
        compose.onNodeWithText("Sign out").performClick()
        awaitText("Sign in with Google")
        assertNull(auth.currentUser)
    }
}
