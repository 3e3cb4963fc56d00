// Stand-in for Firebase Cloud Firestore (in-memory, for running the app and its tests here); not the real SDK.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.Date

/** Marks a field that is absent (as opposed to stored as null). */
internal object Missing

/**
 * Turns a written value into its stored form, as the real store does: whole numbers to Long,
 * Float to Double, Date to Timestamp, and other objects to maps of their fields by name (a null
 * field marked @ServerTimestamp becomes the write time). FieldValue markers are kept.
 */
internal fun encode(value: Any?): Any? = when (value) {
    null, is String, is Boolean, is Long, is Double, is Timestamp, is FieldValue -> value
    is Int, is Short, is Byte -> (value as Number).toLong()
    is Float -> value.toDouble()
    is Date -> Timestamp(value)
    is Map<*, *> -> value.entries.associateTo(LinkedHashMap()) { (k, v) -> k.toString() to encode(v) }
    is Iterable<*> -> value.map(::encode)
    else -> fieldsOf(value.javaClass).associateTo(LinkedHashMap()) { f ->
        val v = f.get(value)
        f.name to if (v == null && f.isAnnotationPresent(ServerTimestamp::class.java)) FieldValue.ServerTime else encode(v)
    }
}

private fun fieldsOf(type: Class<*>): List<Field> =
    generateSequence(type) { it.superclass }.takeWhile { it != Any::class.java }
        .flatMap { it.declaredFields.asSequence() }
        .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
        .onEach { it.isAccessible = true }
        .toList()

/** [new] written over [old]: nested maps merged field by field, markers resolved. */
@Suppress("UNCHECKED_CAST")
internal fun mergeFields(old: Map<String, Any?>?, new: Map<String, Any?>): Map<String, Any?> {
    val out = LinkedHashMap(old ?: emptyMap())
    for ((key, value) in new) when (value) {
        FieldValue.Delete -> out.remove(key)
        is Map<*, *> -> out[key] = mergeFields(out[key] as? Map<String, Any?>, value as Map<String, Any?>)
        else -> out[key] = resolve(value, out[key])
    }
    return out
}

/** [data] with the field at [path] (nested map keys) replaced by [value]. */
@Suppress("UNCHECKED_CAST")
internal fun updateField(data: Map<String, Any?>, path: List<String>, value: Any?): Map<String, Any?> {
    val out = LinkedHashMap(data)
    val key = path[0]
    when {
        path.size > 1 -> out[key] = updateField(out[key] as? Map<String, Any?> ?: emptyMap(), path.drop(1), value)
        value === FieldValue.Delete -> out.remove(key)
        value is Map<*, *> -> out[key] = mergeFields(null, value as Map<String, Any?>)
        else -> out[key] = resolve(value, out[key])
    }
    return out
}

private fun resolve(value: Any?, old: Any?): Any? = when (value) {
    FieldValue.ServerTime -> Timestamp.now()
    is FieldValue.ArrayUnion -> ((old as? List<*>)?.toMutableList() ?: mutableListOf()).apply {
        value.elements.forEach { if (it !in this) add(it) }
    }
    else -> value
}

internal fun lookup(data: Map<String, Any?>, field: String): Any? {
    var current: Any? = data
    for (key in field.split('.')) {
        if (current !is Map<*, *> || !current.containsKey(key)) return Missing
        current = current[key]
    }
    return current
}

/** Kinds of stored values in the store's sort order; only values of one kind compare. */
internal fun rank(value: Any?) = when (value) {
    null -> 0
    is Boolean -> 1
    is Number -> 2
    is Timestamp -> 3
    is String -> 4
    is List<*> -> 6
    is Map<*, *> -> 7
    else -> 5
}

internal fun order(a: Any?, b: Any?): Int {
    val byRank = rank(a).compareTo(rank(b))
    if (byRank != 0) return byRank
    return when (a) {
        is Boolean -> a.compareTo(b as Boolean)
        is Long -> if (b is Long) a.compareTo(b) else a.toDouble().compareTo((b as Number).toDouble())
        is Number -> a.toDouble().compareTo((b as Number).toDouble())
        is Timestamp -> a.compareTo(b as Timestamp)
        is String -> a.compareTo(b as String)
        else -> 0
    }
}

internal fun same(a: Any?, b: Any?) = rank(a) == rank(b) && if (rank(a) < 5) order(a, b) == 0 else a == b

/** Builds [type] through its no-argument constructor and sets the fields named in [data]. */
internal fun <T> toObject(data: Map<String, Any?>, type: Class<T>): T {
    val obj = type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    for (f in fieldsOf(type)) {
        if (!data.containsKey(f.name)) continue
        val value = decode(data[f.name], f.genericType)
        if (value != null || !f.type.isPrimitive) f.set(obj, value)
    }
    return obj
}

@Suppress("UNCHECKED_CAST")
private fun decode(value: Any?, type: Type): Any? {
    if (value == null) return null
    val raw = rawClass(type)
    return when {
        raw == Int::class.javaPrimitiveType || raw == Int::class.javaObjectType -> (value as Number).toInt()
        raw == Long::class.javaPrimitiveType || raw == Long::class.javaObjectType -> (value as Number).toLong()
        raw == Double::class.javaPrimitiveType || raw == Double::class.javaObjectType -> (value as Number).toDouble()
        raw == Float::class.javaPrimitiveType || raw == Float::class.javaObjectType -> (value as Number).toFloat()
        raw == Date::class.java -> if (value is Timestamp) value.toDate() else value as Date
        raw == Timestamp::class.java -> if (value is Date) Timestamp(value) else value as Timestamp
        raw == Boolean::class.javaPrimitiveType || raw == Boolean::class.javaObjectType -> value as Boolean
        Collection::class.java.isAssignableFrom(raw) -> (value as List<*>).map { decode(it, typeArgument(type, 0)) }
        Map::class.java.isAssignableFrom(raw) -> (value as Map<*, *>).mapValues { decode(it.value, typeArgument(type, 1)) }
        value is Map<*, *> && raw != Any::class.java -> toObject(value as Map<String, Any?>, raw)
        else -> raw.cast(value)
    }
}

private fun rawClass(type: Type): Class<*> = when (type) {
    is Class<*> -> type
    is ParameterizedType -> type.rawType as Class<*>
    is WildcardType -> rawClass(type.upperBounds[0])
    else -> Any::class.java
}

private fun typeArgument(type: Type, index: Int): Type =
    (type as? ParameterizedType)?.actualTypeArguments?.getOrNull(index) ?: Any::class.java
