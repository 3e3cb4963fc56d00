// Stand-in for Firebase Cloud Firestore (in-memory, for running the app and its tests here); not the real SDK.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * One process-wide store of documents keyed by path ("collection/doc/collection/doc"). Tasks are
 * complete when returned; snapshot listeners get the current state on registration and again
 * after every write that changes it, posted to the main thread.
 */
class FirebaseFirestore private constructor() {
    private val lock = Any()
    private val docs = HashMap<String, Map<String, Any?>>()
    private val watches = ArrayList<Watch<*>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    fun batch() = WriteBatch(this)

    /** Runs [updateFunction] under the store lock and applies its writes at once. */
    fun <TResult> runTransaction(updateFunction: Transaction.Function<TResult>): Task<TResult> =
        synchronized(lock) {
            try {
                val transaction = Transaction()
                val result = updateFunction.apply(transaction)
                write(transaction.writes)
                Tasks.forResult(result)
            } catch (e: Exception) {
                Tasks.forException(e)
            }
        }

    /** There is no local cache here, so this only succeeds; the documents stay. */
    fun clearPersistence(): Task<Void> = Tasks.forResult(null)

    internal fun read(path: String): Map<String, Any?>? = synchronized(lock) { docs[path] }

    /** Documents directly inside the collection at [collectionPath], by id. */
    internal fun children(collectionPath: String): List<Pair<String, Map<String, Any?>>> =
        synchronized(lock) {
            docs.entries.filter { it.key.substringBeforeLast('/') == collectionPath }
                .map { it.key.substringAfterLast('/') to it.value }
        }

    /** All or nothing: if one write fails (an update of a missing document) none is stored. */
    internal fun commit(writes: List<Write>): Task<Void> = try {
        write(writes)
        Tasks.forResult(null)
    } catch (e: FirebaseFirestoreException) {
        Tasks.forException(e)
    }

    private fun write(writes: List<Write>) = synchronized(lock) {
        val staged = LinkedHashMap<String, Map<String, Any?>?>()
        for (w in writes) staged[w.path] = w.change(if (w.path in staged) staged[w.path] else docs[w.path])
        for ((path, data) in staged) if (data == null) docs.remove(path) else docs[path] = data
        watches.forEach { it.refresh() }
    }

    internal fun <T> listen(snapshot: () -> T, content: (T) -> Any?, listener: EventListener<T>): ListenerRegistration =
        synchronized(lock) { Watch(snapshot, content, listener).also { watches.add(it); it.refresh() } }

    private inner class Watch<T>(
        val snapshot: () -> T,
        val content: (T) -> Any?,
        val listener: EventListener<T>
    ) : ListenerRegistration {
        private var last: Any? = Missing
        @Volatile private var active = true

        fun refresh() {
            val value = snapshot()
            val now = content(value)
            if (now == last) return
            last = now
            Handler(Looper.getMainLooper()).post { if (active) listener.onEvent(value, null) }
        }

        override fun remove() {
            active = false
            synchronized(lock) { watches.remove(this) }
        }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance

        /** Not in the real SDK: empties the store and drops every listener, for tests only. */
        @JvmStatic
        fun resetForTests() = synchronized(instance.lock) {
            instance.watches.toList().forEach { it.remove() }
            instance.docs.clear()
        }
    }
}

/** A pending change of one document: maps its current data (null if missing) to the new data. */
internal class Write(val path: String, val change: (Map<String, Any?>?) -> Map<String, Any?>?)

internal fun setWrite(path: String, data: Any, merge: Boolean): Write {
    @Suppress("UNCHECKED_CAST")
    val fields = encode(data) as Map<String, Any?>
    return Write(path) { old -> mergeFields(if (merge) old else null, fields) }
}

internal fun updateWrite(path: String, fields: Map<String, Any?>): Write {
    val encoded = fields.mapValues { encode(it.value) }
    return Write(path) { old ->
        old ?: throw FirebaseFirestoreException(
            "No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND
        )
        encoded.entries.fold(old) { data, (field, value) -> updateField(data, field.split('.'), value) }
    }
}

class WriteBatch internal constructor(private val db: FirebaseFirestore) {
    private val writes = ArrayList<Write>()

    fun set(documentRef: DocumentReference, data: Any): WriteBatch =
        apply { writes.add(setWrite(documentRef.path, data, false)) }

    fun update(documentRef: DocumentReference, field: String, value: Any?): WriteBatch =
        apply { writes.add(updateWrite(documentRef.path, mapOf(field to value))) }

    fun commit(): Task<Void> = db.commit(writes)
}

class Transaction internal constructor() {
    internal val writes = ArrayList<Write>()

    fun get(documentRef: DocumentReference): DocumentSnapshot = documentRef.snapshot()

    fun set(documentRef: DocumentReference, data: Any, options: SetOptions): Transaction =
        apply { writes.add(setWrite(documentRef.path, data, true)) }

    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }
}
