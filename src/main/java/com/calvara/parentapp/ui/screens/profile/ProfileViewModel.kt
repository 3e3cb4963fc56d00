/*
 * Backs a profile screen for the signed-in user. It loads the stored user record and the active
 * pairing code into state flows, runs profile, email, password and plan changes, and reports each
 * outcome through one shared update-state flow. Email and password changes first check the current
 * password. If the auth layer still asks for a recent login, the request is saved as a closure and
 * replayed by reauthAndRetry after a fresh password check. Most actions read the current auth user
 * first and return without changing state when there is none.
 */
package com.calvara.parentapp.ui.screens.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.calvara.parentapp.data.repository.UserRepository
import com.calvara.parentapp.data.repository.model.User
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class ProfileViewModel : ViewModel() {

    private val auth = FirebaseAuth.getInstance()
    private val userRepository = UserRepository()
    private val db = FirebaseFirestore.getInstance()

    /**
     * Stays null until getUser finishes. Later edits copy onto this value, so while it is null,
     * successful updates leave it null.
     */
    private val _userProfile = MutableStateFlow<User?>(null)
    val userProfile: StateFlow<User?> = _userProfile.asStateFlow()

    private val _updateState = MutableStateFlow<ProfileUpdateState>(ProfileUpdateState.Idle)
    val updateState: StateFlow<ProfileUpdateState> = _updateState.asStateFlow()

    private val _pairingCode = MutableStateFlow<String?>(null)
    val pairingCode: StateFlow<String?> = _pairingCode.asStateFlow()

    // Operation to rerun once the user has re-authenticated.
    private var pendingOperation: (suspend () -> Unit)? = null

    /**
     * Runs both loads once, at construction. With no signed-in user neither one launches, so both
     * flows stay null until loadProfile or refreshPairingCode is called again.
     */
    init {
        loadProfile()
        loadPairingCode()
    }

    /**
     * Empty string when nobody is signed in or the account has no email.
     */
    val currentAuthEmail: String get() = auth.currentUser?.email ?: ""

    fun loadProfile() {
        val uid = auth.currentUser?.uid ?: return
        viewModelScope.launch {
            _userProfile.value = userRepository.getUser(uid)
        }
    }

    private fun loadPairingCode() {
        val uid = auth.currentUser?.uid ?: return
        viewModelScope.launch {
            // A failed Result becomes null, and only the first element of the pair is kept, so a
            // lookup failure looks the same as having no code.
            val code = userRepository.getActivePairingCode(uid).getOrNull()
            _pairingCode.value = code?.first
        }
    }

    fun refreshPairingCode() {
        loadPairingCode()
    }

    fun updateNameAndPhone(name: String, phoneNumber: String) {
        val uid = auth.currentUser?.uid ?: return
        val email = auth.currentUser?.email ?: return
        // Set before launching so the screen reacts at once. If uid or email is missing, the
        // function returns before this line and the state stays as it was.
        _updateState.value = ProfileUpdateState.Loading
        viewModelScope.launch {
            val result = userRepository.updateUserProfile(uid, name, phoneNumber, email)
            result.onSuccess {
                // Patches only the cached copy and does not reread from the repository.
                _userProfile.value = _userProfile.value?.copy(name = name, phoneNumber = phoneNumber)
                _updateState.value = ProfileUpdateState.Success("Profile updated successfully!")
            }.onFailure {
                _updateState.value = ProfileUpdateState.Error(it.message ?: "Failed to update profile.")
            }
        }
    }

    fun updateEmail(currentPassword: String, newEmail: String) {
        val user = auth.currentUser ?: return
        val oldEmail = user.email ?: return
        _updateState.value = ProfileUpdateState.Loading
        viewModelScope.launch {
            try {
                val credential = EmailAuthProvider.getCredential(oldEmail, currentPassword)
                // A wrong current password fails here, before any email change is requested, and
                // lands in the general catch, where friendlyAuthError maps the message.
                user.reauthenticate(credential).await()
                // Sends a link to the new address. The sign-in email changes only when the link is
                // clicked, but the Firestore record and the cached profile below are updated right
                // away.
                user.verifyBeforeUpdateEmail(newEmail).await()
                // Firestore update fails when the document does not exist, unlike the merge-set
                // used for plans; such a failure is reported through the general catch.
                db.collection("identity")
                    .document("users")
                    .collection("records")
                    .document(user.uid)
                    .update("email", newEmail)
                    .await()
                _userProfile.value = _userProfile.value?.copy(email = newEmail)
                _updateState.value = ProfileUpdateState.Success(
                    "Verification link sent to $newEmail. Firestore updated. Your login email changes once you click the link."
                )
            } catch (e: FirebaseAuthRecentLoginRequiredException) {
                // The closure captures the same arguments, so the replay runs updateEmail again
                // with the original currentPassword and newEmail.
                pendingOperation = { updateEmail(currentPassword, newEmail) }
                _updateState.value = ProfileUpdateState.RequiresReauth
            } catch (e: Exception) {
                _updateState.value = ProfileUpdateState.Error(friendlyAuthError(e))
            }
        }
    }

    fun updatePassword(currentPassword: String, newPassword: String) {
        val user = auth.currentUser ?: return
        val email = user.email ?: return
        _updateState.value = ProfileUpdateState.Loading
        viewModelScope.launch {
            try {
                val credential = EmailAuthProvider.getCredential(email, currentPassword)
                user.reauthenticate(credential).await()
                user.updatePassword(newPassword).await()
                _updateState.value = ProfileUpdateState.Success("Password updated successfully!")
            } catch (e: FirebaseAuthRecentLoginRequiredException) {
                // Same replay pattern as updateEmail, with the original passwords captured.
                pendingOperation = { updatePassword(currentPassword, newPassword) }
                _updateState.value = ProfileUpdateState.RequiresReauth
            } catch (e: Exception) {
                _updateState.value = ProfileUpdateState.Error(friendlyAuthError(e))
            }
        }
    }

    fun reauthAndRetry(password: String) {
        val user = auth.currentUser ?: return
        val email = user.email ?: return
        // Copied to a local so the coroutine runs the operation captured at this moment, even if
        // pendingOperation changes later.
        val op = pendingOperation
        if (op == null) {
            _updateState.value = ProfileUpdateState.Error("Nothing to retry.")
            return
        }
        _updateState.value = ProfileUpdateState.Loading
        viewModelScope.launch {
            try {
                val credential = EmailAuthProvider.getCredential(email, password)
                user.reauthenticate(credential).await()
                // Cleared before running so a second reauthAndRetry cannot replay it. op launches
                // its own coroutine and sets the state itself; if it hits recent-login again, it
                // stores a new closure.
                pendingOperation = null
                op()
            } catch (e: Exception) {
                _updateState.value = ProfileUpdateState.Error(friendlyAuthError(e))
            }
        }
    }

    /**
     * Dismisses a RequiresReauth prompt but leaves pendingOperation set, so a later reauthAndRetry
     * can still replay it.
     */
    fun resetUpdateState() {
        _updateState.value = ProfileUpdateState.Idle
    }

    /**
     * Checks case-insensitive substrings of the exception message, top to bottom, and the first
     * match wins. For example, a message containing "INVALID_LOGIN_CREDENTIALS" maps to the
     * incorrect-password text, and so does any message that contains "credential".
     */
    private fun friendlyAuthError(e: Exception): String {
        val msg = e.message ?: ""
        return when {
            msg.contains("wrong-password", true) ||
            msg.contains("INVALID_LOGIN_CREDENTIALS", true) ||
            msg.contains("credential", true) -> "Incorrect password. Please try again."
            msg.contains("email-already-in-use", true) -> "This email is already linked to another account."
            msg.contains("invalid-email", true) -> "Please enter a valid email address."
            msg.contains("weak-password", true) -> "New password is too weak. Use at least 6 characters."
            msg.contains("network", true) -> "Network error. Please check your connection and try again."
            else -> e.message ?: "An unexpected error occurred."
        }
    }

    fun setSubscriptionPlan(planType: String, onComplete: () -> Unit) {
        // With no user, onComplete still runs so the caller is not left waiting, but updateState
        // does not change.
        val uid = auth.currentUser?.uid ?: run { onComplete(); return }
        viewModelScope.launch {
            try {
                // Any plan name other than exactly "PREMIUM" or "STANDARD", including lowercase,
                // gets only sos_alerts, while planTier still stores the string as given.
                val features = when (planType) {
                    "PREMIUM" -> listOf("pdf_reports", "unlimited_geofencing", "real_time_tracking", "advanced_analytics", "sos_alerts")
                    "STANDARD" -> listOf("unlimited_geofencing", "real_time_tracking", "sos_alerts")
                    else -> listOf("sos_alerts")
                }
                
                val updates = mapOf(
                    "planTier" to planType,
                    "paymentStatus" to "ACTIVE",
                    "features" to features
                )
                
                // Merge keeps the document's other fields and creates the document if it is
                // missing.
                db.collection("identity")
                    .document("subscriptions")
                    .collection("records")
                    .document(uid)
                    .set(updates, SetOptions.merge())
                    .await()
                
                _updateState.value = ProfileUpdateState.Success("Plan updated to $planType for demo purposes.")
            } catch (e: Exception) {
                _updateState.value = ProfileUpdateState.Error("Failed to update plan: ${e.message}")
            }
            // Runs after both success and failure, inside viewModelScope, which uses the main
            // dispatcher.
            onComplete()
        }
    }
}
