/*
 * A ViewModel that signs users in and out with Firebase Authentication and publishes each outcome
 * as one AuthState on a StateFlow that the UI observes. It handles Google sign-in through
 * Credential Manager, email registration with a verification email, email login, restoring a saved
 * session, and saving a profile. Most public flows first set Loading, then set a final state from
 * an asynchronous callback. Successful sign-ins end in handleSuccessfulLogin, which reads the
 * stored profile to choose between the new-user and existing-user states. Firebase exceptions
 * become user-facing text in friendlyAuthError.
 */
package com.calvara.parentapp.ui.screens.auth

import android.content.Context
import android.util.Log
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.GetCredentialException
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException
import com.google.firebase.auth.GoogleAuthProvider
import com.calvara.parentapp.R
import com.calvara.parentapp.data.repository.UserRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel : ViewModel() {

    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
    private val userRepository = UserRepository()

    /**
     * Starts as Loading, so the UI shows a loading state until checkCurrentUser or another flow
     * sets a different state.
     */
    private val _authState = MutableStateFlow<AuthState>(AuthState.Loading)
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    /**
     * Runs in a CoroutineScope it creates on the IO dispatcher, not in viewModelScope. The email
     * is saved before the profile is read, and the children check runs on every sign-in.
     */
    private fun handleSuccessfulLogin(uid: String, email: String, displayName: String? = null) {
        CoroutineScope(Dispatchers.IO).launch {
            userRepository.ensureEmailSaved(uid, email)
            val userProfile = userRepository.getUser(uid)
            val hasChildren = userRepository.checkHasChildren(uid)
            
            // A missing profile or a blank phone number counts as an unfinished sign-up. For
            // example, a stored name of "" with a Google display name "D" yields SuccessNewUser
            // carrying "D". Email logins pass no display name, so they get null when the stored
            // name is blank.
            if (userProfile == null || userProfile.phoneNumber.isBlank()) {
                val profileName = userProfile?.name?.takeIf { it.isNotBlank() } ?: displayName
                _authState.value = AuthState.SuccessNewUser(uid, email, profileName, hasChildren)
            } else {
                _authState.value = AuthState.SuccessExistingUser(uid, email, hasChildren)
            }
        }
    }

    fun saveUserProfile(name: String, phoneNumber: String) {
        // With no signed-in user, this returns without changing the state.
        val user = auth.currentUser ?: return
        _authState.value = AuthState.Loading
        viewModelScope.launch(Dispatchers.IO) {
            val uid = user.uid
            // A user without an email is saved with an empty string. The same fallback appears in
            // the success state below.
            val result = userRepository.updateUserProfile(uid, name, phoneNumber, user.email ?: "")
            if (result.isSuccess) {
                val hasChildren = userRepository.checkHasChildren(uid)
                // After a successful save, this goes straight to SuccessExistingUser without
                // calling getUser again.
                _authState.value = AuthState.SuccessExistingUser(uid, user.email ?: "", hasChildren)
            } else {
                _authState.value = AuthState.Error(result.exceptionOrNull()?.message ?: "Failed to save profile")
            }
        }
    }

    fun checkCurrentUser() {
        viewModelScope.launch {
            // Waits 2500 ms before reading the cached Firebase user.
            delay(2500)
            val user = auth.currentUser
            // A user without an email is treated the same as no user and ends in Idle.
            if (user != null && user.email != null) {
                if (user.isEmailVerified) {
                    handleSuccessfulLogin(user.uid, user.email!!)
                } else {
                    // The cached verification flag may be stale, so a reload fetches it from the
                    // server. If the reload fails or the user is still unverified, the session is
                    // signed out.
                    user.reload().addOnCompleteListener { reloadTask ->
                        if (reloadTask.isSuccessful && user.isEmailVerified) {
                            handleSuccessfulLogin(user.uid, user.email!!)
                        } else {
                            auth.signOut()
                            _authState.value = AuthState.Idle
                        }
                    }
                }
            } else {
                _authState.value = AuthState.Idle
            }
        }
    }

    /**
     * Sets Loading synchronously, then runs the Credential Manager request on the Main dispatcher,
     * because it may show an account picker for the given context.
     */
    fun signInWithGoogle(context: Context) {
        _authState.value = AuthState.Loading
        val credentialManager = CredentialManager.create(context)

        val googleIdOption = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(context.getString(R.string.default_web_client_id))
            .build()

        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        CoroutineScope(Dispatchers.Main).launch {
            try {
                val result = credentialManager.getCredential(context, request)
                val credential = result.credential
                
                // Only a Google ID token credential is accepted. Any other credential type becomes
                // an Error state.
                if (credential is CustomCredential && 
                    credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                    val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
                    firebaseAuthWithGoogle(googleIdTokenCredential.idToken)
                } else {
                    Log.w("AuthViewModel", "Unexpected type of credential")
                    _authState.value = AuthState.Error("Unexpected credential type")
                }
            } catch (e: GetCredentialException) {
                Log.e("AuthViewModel", "Credential Manager failed: ${e.message}")
                _authState.value = AuthState.Error(e.message ?: "Google Sign-in failed")
            } catch (e: Exception) {
                Log.e("AuthViewModel", "Unknown error: ${e.message}")
                _authState.value = AuthState.Error(e.message ?: "Google Sign-in failed")
            }
        }
    }

    /**
     * Exchanges the Google ID token for a Firebase credential, with no access token. Unlike the
     * email login, this path does not check email verification.
     */
    private fun firebaseAuthWithGoogle(idToken: String) {
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        auth.signInWithCredential(credential)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.d("AuthViewModel", "signInWithGoogle:success")
                    val user = auth.currentUser
                    if (user != null && user.email != null) {
                        // Passes the Google display name so a new user's profile name can be
                        // prefilled.
                        handleSuccessfulLogin(user.uid, user.email!!, user.displayName)
                    } else {
                        _authState.value = AuthState.Idle
                    }
                } else {
                    Log.w("AuthViewModel", "signInWithGoogle:failure", task.exception)
                    _authState.value = AuthState.Error(task.exception?.message ?: "Firebase Auth failed")
                }
            }
    }

    /**
     * On success the user stays signed in but unverified, and the state becomes
     * VerificationEmailSent. The user cannot log in until the link is confirmed.
     */
    fun registerWithEmailAndPassword(email: String, password: String) {
        _authState.value = AuthState.Loading
        auth.createUserWithEmailAndPassword(email, password)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // Send verification email
                    val user = auth.currentUser
                    user?.sendEmailVerification()?.addOnCompleteListener { verificationTask ->
                        if (verificationTask.isSuccessful) {
                            _authState.value = AuthState.VerificationEmailSent
                        } else if (user != null) {
                            // Remove the new account if the verification email could not be sent
                            user.delete().addOnCompleteListener {
                                auth.signOut()
                                _authState.value = AuthState.Error(verificationTask.exception?.message ?: "Failed to send verification email")
                            }
                        }
                    }
                } else {
                    // Creation failures such as a duplicate or invalid email, or a weak password,
                    // are mapped to readable text.
                    _authState.value = AuthState.Error(friendlyAuthError(task.exception))
                }
            }
    }

    fun loginWithEmailAndPassword(email: String, password: String) {
        _authState.value = AuthState.Loading
        auth.signInWithEmailAndPassword(email, password)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val user = auth.currentUser
                    if (user != null) {
                        // Always reload to get the current verification status from the server
                        user.reload().addOnCompleteListener { reloadTask ->
                            if (reloadTask.isSuccessful) {
                                // An unverified user gets an Error and is signed out, so no
                                // unverified session stays active.
                                if (user.isEmailVerified) {
                                    handleSuccessfulLogin(user.uid, user.email!!)
                                } else {
                                    _authState.value = AuthState.Error("Please verify your email address to log in.")
                                    auth.signOut()
                                }
                            } else {
                                // If the reload fails, the user is also signed out, because their
                                // verification status is unknown.
                                _authState.value = AuthState.Error(reloadTask.exception?.message ?: "Failed to verify account status")
                                auth.signOut()
                            }
                        }
                    }
                } else {
                    _authState.value = AuthState.Error(friendlyAuthError(task.exception))
                }
            }
    }

    /**
     * Returns the UI to Idle but keeps the Firebase session.
     */
    fun resetState() {
        _authState.value = AuthState.Idle
    }

    fun signOutAndReset() {
        auth.signOut()
        _authState.value = AuthState.Idle
    }

    /**
     * Deletes the current account only when it is unverified, so a verified account is never
     * removed here. Every branch ends signed out and Idle.
     */
    fun deleteUnverifiedUserAndReset() {
        val user = auth.currentUser
        if (user != null && !user.isEmailVerified) {
            _authState.value = AuthState.Loading
            user.delete().addOnCompleteListener { task ->
                auth.signOut()
                _authState.value = AuthState.Idle
                // A failed deletion is only logged, and the state is still Idle.
                if (!task.isSuccessful) {
                    Log.w("AuthViewModel", "Failed to delete typo user: ${task.exception?.message}")
                }
            }
        } else {
            auth.signOut()
            _authState.value = AuthState.Idle
        }
    }

    /**
     * Firebase sign-out and Idle happen right away. Clearing the Credential Manager state runs
     * afterwards on Main, and only ClearCredentialException is caught.
     */
    fun signOut(context: Context) {
        auth.signOut()
        _authState.value = AuthState.Idle
        
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val credentialManager = CredentialManager.create(context)
                val clearRequest = ClearCredentialStateRequest()
                credentialManager.clearCredentialState(clearRequest)
            } catch (e: ClearCredentialException) {
                Log.e("AuthViewModel", "Couldn't clear user credentials: ${e.localizedMessage}")
            }
        }
    }

    // Maps an authentication failure to a message for the user
    private fun friendlyAuthError(e: Exception?): String {
        // A null exception gets a generic message.
        if (e == null) {
            return "An unexpected error occurred."
        }
        Log.e("AuthViewModel", "Authentication exception: ${e.javaClass.simpleName}, message: ${e.message}")
        // Order matters. FirebaseAuthWeakPasswordException extends
        // FirebaseAuthInvalidCredentialsException, and all the specific types extend
        // FirebaseAuthException, so the broader types must come later to avoid catching the
        // specific ones.
        return when (e) {
            is FirebaseAuthWeakPasswordException -> "Password is too weak. Please use at least 6 characters."
            is FirebaseAuthInvalidCredentialsException -> {
                val code = e.errorCode
                Log.d("AuthViewModel", "FirebaseAuthInvalidCredentialsException code: $code")
                // Only ERROR_INVALID_EMAIL and ERROR_WRONG_PASSWORD get their own text. Any other
                // code here falls back to the combined email-or-password message.
                when (code) {
                    "ERROR_INVALID_EMAIL" -> "Please enter a valid email address."
                    "ERROR_WRONG_PASSWORD" -> "Incorrect password. Please try again."
                    else -> "Incorrect email or password. Please try again."
                }
            }
            is FirebaseAuthUserCollisionException -> "An account with this email already exists."
            is FirebaseAuthInvalidUserException -> "No account found with this email. Please register."
            is FirebaseAuthException -> when (e.errorCode) {
                "ERROR_NETWORK_REQUEST_FAILED" -> "Network error. Please check your connection."
                "ERROR_USER_NOT_FOUND" -> "No account found with this email. Please register."
                "ERROR_WRONG_PASSWORD" -> "Incorrect email or password. Please try again."
                "ERROR_EMAIL_ALREADY_IN_USE" -> "An account with this email already exists."
                "ERROR_INVALID_EMAIL" -> "Please enter a valid email address."
                "ERROR_WEAK_PASSWORD" -> "Password is too weak. Please use at least 6 characters."
                else -> e.message ?: "Authentication failed. Please try again."
            }
            else -> {
                // Exceptions that are not Firebase exceptions are classified by case-insensitive
                // substrings of their message, and the first match wins.
                val msg = e.message ?: ""
                when {
                    // "credential" is a broad match checked first. For example, the message
                    // "Network credential error" maps to "Incorrect email or password" rather than
                    // the network message.
                    msg.contains("wrong-password", true) || msg.contains("INVALID_LOGIN_CREDENTIALS", true) || msg.contains("credential", true) -> "Incorrect email or password. Please try again."
                    msg.contains("user-not-found", true) -> "No account found with this email. Please register."
                    msg.contains("email-already-in-use", true) -> "An account with this email already exists."
                    msg.contains("invalid-email", true) || msg.contains("badly formatted", true) -> "Please enter a valid email address."
                    msg.contains("weak-password", true) || msg.contains("password must be", true) -> "Password is too weak. Please use at least 6 characters."
                    msg.contains("network", true) -> "Network error. Please check your connection."
                    else -> "Authentication failed. Please try again."
                }
            }
        }
    }
}
