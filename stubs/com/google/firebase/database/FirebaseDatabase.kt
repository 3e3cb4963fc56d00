// Stand-in, not the real Firebase SDK: in-memory Realtime Database for running the app and its tests here.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.concurrent.atomic.AtomicInteger

/**
 * One JSON-like tree per database URL, held in memory for the whole process. Nodes are maps, leaves
 * are String, Boolean, Long or Double; a write replaces the maps along its path instead of changing
 * them, so a snapshot keeps the value it was taken with.
 */
class FirebaseDatabase private constructor() {

    private var root: Any? = null
    private val registrations = mutableListOf<Registration>()

    private class Registration(val path: List<String>, val listener: ValueEventListener)

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, splitPath(path))

    @Synchronized
    internal fun read(path: List<String>): Any? = valueAt(root, path)

    /** Writes [value] (already in tree form; null removes) and notifies the listeners whose value changed. */
    @Synchronized
    internal fun write(path: List<String>, value: Any?) {
        val affected = registrations.filter { isPrefix(it.path, path) || isPrefix(path, it.path) }
        val before = affected.map { valueAt(root, it.path) }
        root = put(root, path, value)
        affected.forEachIndexed { i, reg ->
            val after = valueAt(root, reg.path)
            if (after != before[i]) deliver(reg, after)
        }
    }

    @Synchronized
    internal fun addListener(path: List<String>, listener: ValueEventListener) {
        val reg = Registration(path, listener)
        registrations.add(reg)
        deliver(reg, valueAt(root, path))
    }

    @Synchronized
    internal fun removeListener(path: List<String>, listener: ValueEventListener) {
        registrations.removeAll { it.path == path && it.listener === listener }
    }

    /** Calls the listener on the main thread, unless it was removed in the meantime. */
    private fun deliver(reg: Registration, value: Any?) {
        Handler(Looper.getMainLooper()).post {
            if (synchronized(this) { reg in registrations }) reg.listener.onDataChange(DataSnapshot(reg.path.lastOrNull(), value))
        }
    }

    private fun put(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        @Suppress("UNCHECKED_CAST")
        val map = LinkedHashMap((node as? Map<String, Any?>) ?: emptyMap())
        val child = put(map[path[0]], path.drop(1), value)
        if (child == null) map.remove(path[0]) else map[path[0]] = child
        return map.ifEmpty { null }
    }

    private fun isPrefix(prefix: List<String>, path: List<String>) =
        prefix.size <= path.size && path.subList(0, prefix.size) == prefix

    companion object {
        private val instances = HashMap<String, FirebaseDatabase>()
        private val pushCounter = AtomicInteger()

        /** The default FirebaseApp's database: the URL of its options (the firebase_database_url resource). */
        @JvmStatic
        fun getInstance(): FirebaseDatabase =
            getInstance(requireNotNull(FirebaseApp.getInstance().options.databaseUrl) { "No database URL in the FirebaseApp's options" })

        @JvmStatic
        @Synchronized
        fun getInstance(url: String): FirebaseDatabase = instances.getOrPut(url.trimEnd('/')) { FirebaseDatabase() }

        /** Test-facing: forgets every tree and listener; later getInstance calls start empty. */
        @JvmStatic
        @Synchronized
        fun resetForTests() = instances.clear()

        internal fun splitPath(path: String) = path.split('/').filter { it.isNotEmpty() }

        internal fun valueAt(node: Any?, path: List<String>): Any? =
            path.fold(node) { n, key -> (n as? Map<*, *>)?.get(key) }

        /** A chronologically ordered, unique child key. */
        internal fun pushId(): String = "-%013d%07d".format(System.currentTimeMillis(), pushCounter.incrementAndGet() % 10_000_000)
    }
}

/** A location in a database tree. */
class DatabaseReference internal constructor(private val db: FirebaseDatabase, private val path: List<String>) {

    fun child(path: String): DatabaseReference = DatabaseReference(db, this.path + FirebaseDatabase.splitPath(path))

    /** A child with a new generated key. */
    fun push(): DatabaseReference = DatabaseReference(db, path + FirebaseDatabase.pushId())

    /** Stores a value, map, list or object (through its getters); null removes the node. */
    fun setValue(value: Any?): Task<Void> {
        db.write(path, ValueMapper.toTree(value))
        return Tasks.forResult(null)
    }

    fun get(): Task<DataSnapshot> = Tasks.forResult(DataSnapshot(path.lastOrNull(), db.read(path)))

    /** Calls [listener] with the current value now and again on every change of it. */
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        db.addListener(path, listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) = db.removeListener(path, listener)
}
