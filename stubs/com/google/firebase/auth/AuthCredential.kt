// Stand-in, not the real Firebase SDK: in-memory Firebase Auth for running the app and its tests here.
package com.google.firebase.auth

/** A sign-in credential: an email with its password, or a Google ID token. */
class AuthCredential internal constructor(
    internal val email: String?,
    internal val password: String?,
    internal val idToken: String?
)

object EmailAuthProvider {
    @JvmStatic
    fun getCredential(email: String, password: String): AuthCredential = AuthCredential(email, password, null)
}

object GoogleAuthProvider {
    /** Only the ID token is used; the access token is ignored. */
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(null, null, idToken)
}
