// Stand-in for Firebase Cloud Firestore (in-memory, for running the app and its tests here); not the real SDK.
package com.google.firebase.firestore

/** On a field of a class written with set(): a null value is stored as the time of the write. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ServerTimestamp
