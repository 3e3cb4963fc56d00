// Stand-in for Firebase Cloud Firestore (in-memory, for running the app and its tests here); not the real SDK.
package com.google.firebase.firestore

class FirebaseFirestoreException(message: String, val code: Code) : com.google.firebase.FirebaseException(message) {
    enum class Code { UNKNOWN, NOT_FOUND, ABORTED }
}
