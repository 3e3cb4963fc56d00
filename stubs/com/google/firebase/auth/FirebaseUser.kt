// Stand-in, not the real Firebase SDK: in-memory Firebase Auth for running the app and its tests here.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import java.util.UUID

/** A signed-in account as read at sign-in; [reload] refreshes it from the store. */
class FirebaseUser internal constructor(account: FirebaseAuth.Account) {

    val uid: String = account.uid
    var email: String? = account.email
        private set
    val displayName: String? = account.displayName
    var isEmailVerified: Boolean = account.verified
        private set

    /**
     * Unlike Firebase, whose reload refreshes the whole profile, this one updates only email and
     * isEmailVerified, so displayName keeps its sign-in value.
     */
    fun reload(): Task<Void> = FirebaseAuth.voidTask {
        synchronized(FirebaseAuth) {
            val account = account()
            email = account.email
            isEmailVerified = account.verified
        }
    }

    /** Removes the account and signs it out. */
    fun delete(): Task<Void> = FirebaseAuth.voidTask {
        synchronized(FirebaseAuth) {
            recentAccount()
            FirebaseAuth.accounts.remove(uid)
            FirebaseAuth.actionCodes.values.removeAll { it.uid == uid }
            if (FirebaseAuth.getInstance().currentUser?.uid == uid) FirebaseAuth.getInstance().signOut()
        }
    }

    /** Records a verification link for the account's email (see [FirebaseAuth.lastVerificationCode]). */
    fun sendEmailVerification(): Task<Void> = FirebaseAuth.voidTask {
        // Firebase emails a verification link. This stub sends no mail and only stores the code in
        // the in-memory action codes.
        synchronized(FirebaseAuth) { sendLink(account().email ?: "") }
    }

    fun reauthenticate(credential: AuthCredential): Task<Void> = FirebaseAuth.voidTask {
        synchronized(FirebaseAuth) {
            val account = account()
            val matches = if (credential.idToken != null) credential.idToken == account.idToken
            else credential.email.equals(account.email, ignoreCase = true) && account.password != null && credential.password == account.password
            if (!matches) throw FirebaseAuth.wrongPassword()
            account.lastSignIn = System.currentTimeMillis()
        }
    }

    /** Sends a link to [newEmail]; the account's email changes once it is applied. */
    fun verifyBeforeUpdateEmail(newEmail: String): Task<Void> = FirebaseAuth.voidTask {
        synchronized(FirebaseAuth) {
            recentAccount()
            FirebaseAuth.checkEmail(newEmail)
            if (FirebaseAuth.accountByEmail(newEmail) != null) throw FirebaseAuth.emailInUse()
            sendLink(newEmail.lowercase())
        }
    }

    fun updatePassword(newPassword: String): Task<Void> = FirebaseAuth.voidTask {
        synchronized(FirebaseAuth) {
            val account = recentAccount()
            FirebaseAuth.checkPassword(newPassword)
            account.password = newPassword
        }
    }

    private fun account() = FirebaseAuth.accounts[uid]
        ?: throw FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record for this account (auth/user-not-found).")

    private fun recentAccount() = account().also {
        if (System.currentTimeMillis() - it.lastSignIn > FirebaseAuth.RECENT_LOGIN_MILLIS) {
            throw FirebaseAuthRecentLoginRequiredException(
                "ERROR_REQUIRES_RECENT_LOGIN", "This operation needs a recent sign-in; sign in again (auth/requires-recent-login)."
            )
        }
    }

    private fun sendLink(email: String) {
        FirebaseAuth.actionCodes[UUID.randomUUID().toString()] = FirebaseAuth.ActionCode(uid, email)
    }
}
