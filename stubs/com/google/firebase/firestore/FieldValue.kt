// Stand-in for Firebase Cloud Firestore (in-memory, for running the app and its tests here); not the real SDK.
package com.google.firebase.firestore

/** Markers resolved when a write is stored. */
sealed class FieldValue {
    internal object Delete : FieldValue()
    internal object ServerTime : FieldValue()
    internal class ArrayUnion(val elements: List<Any?>) : FieldValue()

    companion object {
        /** Removes the field (in update and in a merging set). */
        @JvmStatic
        fun delete(): FieldValue = Delete

        /** Stores the time of the write as a Timestamp. */
        @JvmStatic
        fun serverTimestamp(): FieldValue = ServerTime

        /** Adds to the stored array the elements it does not hold yet. */
        @JvmStatic
        fun arrayUnion(vararg elements: Any): FieldValue = ArrayUnion(elements.map(::encode))
    }
}

/** Only the merging option exists: nested maps are merged field by field. */
class SetOptions private constructor() {
    companion object {
        private val MERGE = SetOptions()

        @JvmStatic
        fun merge() = MERGE
    }
}
