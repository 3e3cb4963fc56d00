// Stand-in, not the real Firebase SDK: in-memory Firebase Auth for running the app and its tests here.
package com.google.firebase.auth

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.util.UUID

/**
 * Email/password and Google accounts held in memory for the whole process. Every call returns an
 * already completed Task; its listeners still run on the main thread.
 *
 * Test-facing: [lastVerificationCode] and [applyActionCode] play the user clicking an emailed link,
 * [resetForTests] empties the store.
 */
class FirebaseAuth private constructor() {

    var currentUser: FirebaseUser? = null
        private set

    fun signOut() {
        currentUser = null
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = task {
        synchronized(FirebaseAuth) {
            checkEmail(email)
            if (accountByEmail(email) != null) throw emailInUse()
            checkPassword(password)
            val account = Account(UUID.randomUUID().toString().replace("-", "").take(28), email.lowercase(), password)
            accounts[account.uid] = account
            signIn(account)
        }
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = task {
        synchronized(FirebaseAuth) { signIn(checkPasswordLogin(email, password)) }
    }

    /** An email credential signs in like [signInWithEmailAndPassword]; a Google ID token signs in to the account made for that token (made verified on first use). */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = task {
        synchronized(FirebaseAuth) {
            val idToken = credential.idToken
            val account = if (idToken == null) checkPasswordLogin(credential.email ?: "", credential.password ?: "")
            else accounts.values.firstOrNull { it.idToken == idToken } ?: run {
                // A Google ID token is a JWT; its payload carries the account's email and name.
                val claims = runCatching {
                    JSONObject(String(Base64.decode(idToken.split(".")[1], Base64.URL_SAFE or Base64.NO_WRAP)))
                }.getOrNull()
                Account(
                    UUID.randomUUID().toString().replace("-", "").take(28),
                    claims?.optString("email")?.ifEmpty { null }?.lowercase(), null,
                    verified = true, displayName = claims?.optString("name")?.ifEmpty { null }, idToken = idToken
                ).also { accounts[it.uid] = it }
            }
            signIn(account)
        }
    }

    /** Follows an emailed link: verifies the account's email, or switches it to the new email it was sent to. */
    fun applyActionCode(code: String): Task<Void> = voidTask {
        synchronized(FirebaseAuth) {
            val action = actionCodes.remove(code)
            val account = action?.let { accounts[it.uid] }
                ?: throw FirebaseAuthException("ERROR_INVALID_ACTION_CODE", "The action code is invalid or was already used (auth/invalid-action-code).")
            account.email = action.email
            account.verified = true
        }
    }

    /** Test-facing: the code of the last link emailed to [email] that was not yet applied, or null. */
    fun lastVerificationCode(email: String): String? = synchronized(FirebaseAuth) {
        actionCodes.entries.lastOrNull { it.value.email.equals(email, ignoreCase = true) }?.key
    }

    private fun signIn(account: Account): AuthResult {
        account.lastSignIn = System.currentTimeMillis()
        return AuthResult(FirebaseUser(account).also { currentUser = it })
    }

    private fun checkPasswordLogin(email: String, password: String): Account {
        checkEmail(email)
        val account = accountByEmail(email)
            ?: throw FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record for this email (auth/user-not-found).")
        if (account.password == null || account.password != password) throw wrongPassword()
        return account
    }

    internal class Account(
        val uid: String,
        var email: String?,
        var password: String?,
        var verified: Boolean = false,
        val displayName: String? = null,
        val idToken: String? = null,
        var lastSignIn: Long = 0L
    )

    /** A link sent to [email]; applying it verifies [email] as the account's email. */
    internal class ActionCode(val uid: String, val email: String)

    /** The process-wide store; calls touching it synchronize on this companion. */
    companion object {
        private val instance = FirebaseAuth()
        internal val accounts = LinkedHashMap<String, Account>()
        internal val actionCodes = LinkedHashMap<String, ActionCode>()

        /** Operations on the account itself need a sign-in or reauthentication within this time. */
        internal const val RECENT_LOGIN_MILLIS = 5 * 60 * 1000L

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance

        /** Test-facing: signs out and forgets all accounts and sent links. */
        @JvmStatic
        fun resetForTests() = synchronized(FirebaseAuth) {
            instance.currentUser = null
            accounts.clear()
            actionCodes.clear()
        }

        internal fun accountByEmail(email: String) = accounts.values.firstOrNull { it.email.equals(email, ignoreCase = true) }

        internal fun checkEmail(email: String) {
            if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) {
                throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted (auth/invalid-email).")
            }
        }

        internal fun checkPassword(password: String) {
            if (password.length < 6) {
                throw FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD", "The password must be at least 6 characters long (auth/weak-password).")
            }
        }

        internal fun emailInUse() = FirebaseAuthUserCollisionException(
            "ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account (auth/email-already-in-use)."
        )

        internal fun wrongPassword() = FirebaseAuthInvalidCredentialsException(
            "ERROR_WRONG_PASSWORD", "The password is invalid for this account (auth/wrong-password)."
        )

        internal fun <T> task(block: () -> T): Task<T> =
            try { Tasks.forResult(block()) } catch (e: Exception) { Tasks.forException(e) }

        internal fun voidTask(block: () -> Unit): Task<Void> =
            try { block(); Tasks.forResult(null) } catch (e: Exception) { Tasks.forException(e) }
    }
}

/** The outcome of a sign-in: the signed-in [user]. */
class AuthResult internal constructor(val user: FirebaseUser?)
