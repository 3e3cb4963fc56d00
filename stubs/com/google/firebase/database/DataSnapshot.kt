// Stand-in, not the real Firebase SDK: in-memory Realtime Database for running the app and its tests here.
package com.google.firebase.database

import java.lang.reflect.Method
import java.lang.reflect.Modifier

/** The value of a database location at one moment. */
class DataSnapshot internal constructor(private val key: String?, private val data: Any?) {

    fun child(path: String): DataSnapshot {
        val keys = FirebaseDatabase.splitPath(path)
        return DataSnapshot(keys.lastOrNull() ?: key, FirebaseDatabase.valueAt(data, keys))
    }

    /** The value converted to [valueType] (a number, String, Boolean, Map or a class with setters), or null if absent. */
    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(valueType: Class<T>): T? = data?.let { ValueMapper.fromTree(it, valueType) as T }
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DatabaseError(val message: String)

/** Names the database key of a getter or setter (use as @get:PropertyName / @set:PropertyName). */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.FIELD)
annotation class PropertyName(val value: String)

/** Converts between app values and the tree form, through public getters and setters. */
internal object ValueMapper {

    fun toTree(value: Any?): Any? = when (value) {
        null, is String, is Boolean -> value
        is Float, is Double -> (value as Number).toDouble()
        is Number -> value.toLong()
        is Char, is Enum<*> -> value.toString()
        is Map<*, *> -> treeMap(value.entries.map { it.key.toString() to it.value })
        is Collection<*> -> treeMap(value.mapIndexed { i, v -> i.toString() to v })
        else -> treeMap(value.javaClass.methods.filter(::isGetter).map { propertyName(it) to it.invoke(value) })
    }

    fun fromTree(value: Any, type: Class<*>): Any = when (type) {
        Double::class.java, Double::class.javaObjectType -> number(value, type).toDouble()
        Float::class.java, Float::class.javaObjectType -> number(value, type).toFloat()
        Long::class.java, Long::class.javaObjectType -> number(value, type).toLong()
        Int::class.java, Int::class.javaObjectType -> number(value, type).toInt()
        Boolean::class.java, Boolean::class.javaObjectType -> value as? Boolean ?: fail(value, type)
        else -> when {
            type.isInstance(value) -> value
            value is Map<*, *> -> type.getDeclaredConstructor().newInstance().also { obj ->
                for (setter in type.methods.filter { it.name.startsWith("set") && it.parameterCount == 1 }) {
                    val v = value[propertyName(setter)] ?: continue
                    setter.invoke(obj, fromTree(v, setter.parameterTypes[0]))
                }
            }
            else -> fail(value, type)
        }
    }

    private fun treeMap(entries: List<Pair<String, Any?>>): Map<String, Any?>? =
        entries.mapNotNull { (k, v) -> toTree(v)?.let { k to it } }.toMap().ifEmpty { null }

    private fun isGetter(m: Method) = m.parameterCount == 0 && !Modifier.isStatic(m.modifiers) &&
        m.declaringClass != Any::class.java &&
        ((m.name.startsWith("get") && m.name.length > 3) || (m.name.startsWith("is") && m.name.length > 2 && m.returnType == Boolean::class.java))

    /** The @PropertyName, else the bean name (getFooBar / isFooBar / setFooBar → fooBar). */
    private fun propertyName(m: Method): String = m.getAnnotation(PropertyName::class.java)?.value
        ?: m.name.removePrefix(if (m.name.startsWith("is")) "is" else m.name.take(3)).replaceFirstChar { it.lowercase() }

    private fun number(value: Any, type: Class<*>) = value as? Number ?: fail(value, type)

    private fun fail(value: Any, type: Class<*>): Nothing =
        throw IllegalArgumentException("Failed to convert a value of type ${value.javaClass.name} to ${type.name}")
}
