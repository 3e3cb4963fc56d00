/*
 * Checks AuthViewModel under Robolectric against the Firebase auth and Firestore instances that
 * the CleanFirebase rule sets up around each test. Each case builds a fresh view model and calls
 * one entry point. It then polls authState through settled until the state leaves Loading, so the
 * assertions see the final outcome rather than a passing state. Order matters: an account is
 * created or signed in first, and signed out where the case needs a signed-out start, before the
 * view model acts.
 */
package com.calvara.parentapp

import android.os.Looper
import com.calvara.parentapp.ui.screens.auth.AuthState
import com.calvara.parentapp.ui.screens.auth.AuthViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** AuthViewModel's rules: friendly error messages, the start check of the stored session, deleting only unverified accounts. */
@RunWith(RobolectricTestRunner::class)
class AuthRulesTest {
    @get:Rule val clean = CleanFirebase()
    /**
     * This is a getter, not a stored value, so each use calls getInstance again instead of keeping
     * an instance captured when the class was built, before the rule ran.
     */
    private val auth get() = FirebaseAuth.getInstance()

    /** Runs the main looper until [vm] leaves Loading (some results are set from Dispatchers.IO). */
    private fun settled(vm: AuthViewModel): AuthState {
        // Polls at most 100 times with a 20 ms sleep, about two seconds plus looper work. It then
        // gives up and returns the current state, which can still be Loading.
        repeat(100) {
            // Idling runs the work already posted to the main looper; the sleep that follows gives
            // background threads time to post more.
            shadowOf(Looper.getMainLooper()).idle()
            if (vm.authState.value !is AuthState.Loading) return vm.authState.value
            Thread.sleep(20)
        }
        return vm.authState.value
    }

    /**
     * Both helpers use a new view model for each attempt, so one failure's state cannot carry into
     * the next assertion; run makes the view model the receiver, so settled(this) polls it.
     */
    private fun registerError(email: String, password: String) =
        AuthViewModel().run { registerWithEmailAndPassword(email, password); settled(this) }

    private fun loginError(email: String, password: String) =
        AuthViewModel().run { loginWithEmailAndPassword(email, password); settled(this) }

    @Test fun registrationFailuresGetFriendlyMessages() {
        signedInParent()
        auth.signOut()
        assertEquals(AuthState.Error("Password is too weak. Please use at least 6 characters."), registerError("a@example.com", "123"))
        assertEquals(AuthState.Error("An account with this email already exists."), registerError(PARENT_EMAIL, "other123"))
        assertEquals(AuthState.Error("Please enter a valid email address."), registerError("not-an-email", "secret123"))
    }

    @Test fun loginFailuresGetFriendlyMessages() {
        signedInParent()
        auth.signOut()
        assertEquals(AuthState.Error("Incorrect password. Please try again."), loginError(PARENT_EMAIL, "wrong123"))
        assertEquals(AuthState.Error("No account found with this email. Please register."), loginError("nobody@example.com", "secret123"))
        // A failed login must leave no user signed in.
        assertNull(auth.currentUser)
    }

    @Test fun startCheckRereadsVerificationOfStoredSession() {
        val uid = auth.createUserWithEmailAndPassword("new@example.com", "secret123").result.user!!.uid
        AuthViewModel().run {
            checkCurrentUser()
            passTime(3)
            assertEquals(AuthState.Idle, settled(this))
            // The unverified stored session is signed out rather than kept, and the state falls
            // back to Idle.
            assertNull(auth.currentUser)
        }

        // Verified by the emailed link while signed in: the cached flag is stale, the reload sees it.
        // A stored profile with a blank phone still counts as new, keeping its name.
        auth.signInWithEmailAndPassword("new@example.com", "secret123")
        auth.currentUser!!.sendEmailVerification()
        auth.applyActionCode(auth.lastVerificationCode("new@example.com")!!)
        FirebaseFirestore.getInstance().collection("identity").document("users").collection("records")
            .document(uid).set(mapOf("name" to "Pat", "phoneNumber" to " "))
        AuthViewModel().run {
            checkCurrentUser()
            passTime(3)
            assertEquals(AuthState.SuccessNewUser(uid, "new@example.com", "Pat", false), settled(this))
        }
    }

    @Test fun startOverDeletesOnlyUnverifiedAccounts() {
        signedInParent()
        AuthViewModel().run {
            deleteUnverifiedUserAndReset()
            assertEquals(AuthState.Idle, settled(this))
        }
        assertNull(auth.currentUser)
        // Signing in again succeeds, so the parent's account still exists: the reset only signed
        // it out.
        assertTrue(auth.signInWithEmailAndPassword(PARENT_EMAIL, PARENT_PASSWORD).isSuccessful)
    }
}
