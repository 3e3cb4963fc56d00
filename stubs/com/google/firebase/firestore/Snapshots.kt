// Stand-in for Firebase Cloud Firestore (in-memory, for running the app and its tests here); not the real SDK.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.util.Date

/** The state of one document when read; [data] is null when the document does not exist. */
class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    private val fields: Map<String, Any?>?
) {
    val id: String get() = reference.id

    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>? get() = fields as Map<String, Any>?

    val metadata: SnapshotMetadata get() = SnapshotMetadata.SYNCED

    fun exists() = fields != null

    /** [field] may be a dotted path into nested maps. */
    fun get(field: String): Any? = fields?.let { lookup(it, field) }.takeUnless { it === Missing }

    fun getString(field: String) = get(field) as String?

    fun getLong(field: String) = (get(field) as Number?)?.toLong()

    fun getDouble(field: String) = (get(field) as Number?)?.toDouble()

    fun getBoolean(field: String) = get(field) as Boolean?

    fun getDate(field: String): Date? = get(field).let { if (it is Timestamp) it.toDate() else it as Date? }

    fun getTimestamp(field: String): Timestamp? = get(field).let { if (it is Date) Timestamp(it) else it as Timestamp? }

    /** Fills a class with a no-argument constructor (a Kotlin class with defaults on every field). */
    fun <T> toObject(valueType: Class<T>): T? = fields?.let { toObject(it, valueType) }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()

    fun size() = documents.size
}

/** Writes here are never pending: each is stored when made. */
class SnapshotMetadata private constructor() {
    fun hasPendingWrites() = false

    internal companion object {
        val SYNCED = SnapshotMetadata()
    }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

interface ListenerRegistration {
    fun remove()
}
