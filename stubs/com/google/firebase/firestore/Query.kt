// Stand-in for Firebase Cloud Firestore (in-memory, for running the app and its tests here); not the real SDK.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom

/**
 * A query over the documents directly inside one collection. Documents lacking an orderBy field
 * are left out; ties and unordered results go by document id.
 */
open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val limit: Long? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun where(field: String, test: (Any?) -> Boolean) = Query(
        db, path, filters + { data: Map<String, Any?> -> lookup(data, field).let { it !== Missing && test(it) } }, orders, limit
    )

    fun whereEqualTo(field: String, value: Any?): Query = encode(value).let { v -> where(field) { same(it, v) } }

    /**
     * Firestore rejects an empty or oversized list with IllegalArgumentException. This stub
     * accepts any list, and an empty one matches no document.
     */
    fun whereIn(field: String, values: List<Any?>): Query =
        values.map(::encode).let { vs -> where(field) { value -> vs.any { same(value, it) } } }

    fun whereGreaterThanOrEqualTo(field: String, value: Any): Query =
        encode(value).let { v -> where(field) { rank(it) == rank(v) && order(it, v) >= 0 } }

    fun whereLessThanOrEqualTo(field: String, value: Any): Query =
        encode(value).let { v -> where(field) { rank(it) == rank(v) && order(it, v) <= 0 } }

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        Query(db, path, filters + { data: Map<String, Any?> -> lookup(data, field) !== Missing }, orders + (field to direction), limit)

    /**
     * Firestore rejects a limit below one at this call. Here 0 gives no documents, and a negative
     * limit fails only when the query runs.
     */
    fun limit(limit: Long): Query = Query(db, path, filters, orders, limit)

    fun get(): Task<QuerySnapshot> = Tasks.forResult(snapshot())

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        db.listen(::snapshot, { snap -> snap.documents.map { it.id to it.data } }, listener)

    internal fun snapshot(): QuerySnapshot {
        val lastSign = if (orders.lastOrNull()?.second == Direction.DESCENDING) -1 else 1
        val found = db.children(path).filter { (_, data) -> filters.all { it(data) } }.sortedWith { a, b ->
            for ((field, direction) in orders) {
                val c = order(lookup(a.second, field), lookup(b.second, field))
                if (c != 0) return@sortedWith if (direction == Direction.DESCENDING) -c else c
            }
            lastSign * a.first.compareTo(b.first)
        }
        return QuerySnapshot((if (limit != null) found.take(limit.toInt()) else found).map { (id, data) ->
            DocumentSnapshot(DocumentReference(db, "$path/$id"), data)
        })
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    fun document(documentPath: String) = DocumentReference(db, "$path/$documentPath")

    /** Stores [data] under a new 20-character id. */
    fun add(data: Any): Task<DocumentReference> {
        val id = (1..20).map { ID_CHARS[random.nextInt(ID_CHARS.length)] }.joinToString("")
        val ref = document(id)
        ref.set(data)
        return Tasks.forResult(ref)
    }

    private companion object {
        const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val random = SecureRandom()
    }
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, internal val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String) = CollectionReference(db, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    fun set(data: Any): Task<Void> = db.commit(listOf(setWrite(path, data, false)))

    fun set(data: Any, options: SetOptions): Task<Void> = db.commit(listOf(setWrite(path, data, true)))

    /** Fails with NOT_FOUND when the document is missing; "a.b" names the field b inside map a. */
    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> {
        val fields = linkedMapOf(field to value)
        for (i in moreFieldsAndValues.indices step 2) fields[moreFieldsAndValues[i] as String] = moreFieldsAndValues[i + 1]
        return update(fields)
    }

    fun update(data: Map<String, Any?>): Task<Void> = db.commit(listOf(updateWrite(path, data)))

    fun delete(): Task<Void> = db.commit(listOf(Write(path) { null }))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        db.listen(::snapshot, { snap -> snap.exists() to snap.data }, listener)

    internal fun snapshot() = DocumentSnapshot(this, db.read(path))
}
