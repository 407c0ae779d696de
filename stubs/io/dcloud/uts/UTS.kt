// Stand-in for the uni-app runtime's UTS classes (io.dcloud.uts), which host this plugin: the JS
// values, console and JSON that UTS code is written against, with only the members the plugin uses.
package io.dcloud.uts

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.GsonBuilder

annotation class JsonNotNull

open class UTSObject

open class UTSJSONObject

/** The host's handle on a JS function; it is a function to typeof and JSON too. */
open class UTSCallback(private val function: (Array<out Any?>) -> Any?) : Function<Any?> {
    @Suppress("UNCHECKED_CAST")
    operator fun <T> invoke(vararg args: Any?): T = function(args) as T
}

open class UTSArray<E> : ArrayList<E>() {
    val length: Number get() = size

    fun get(index: Number): E = get(index.toInt())
}

fun <E> _uA(vararg elements: E): UTSArray<E> = UTSArray<E>().apply { addAll(elements) }

open class Map<K, V> : LinkedHashMap<K, V>() {
    fun set(key: K, value: V) {
        put(key, value)
    }

    fun has(key: K): Boolean = containsKey(key)
}

fun String.substring(start: Number, end: Number = length): String = subSequence(start.toInt(), end.toInt()).toString()

fun String.includes(search: String): Boolean = contains(search)

fun String.split(separator: String): UTSArray<String> = UTSArray<String>().apply { addAll((this@split as CharSequence).split(separator)) }

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.minus(other: Number): Number = toDouble() - other.toDouble()

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))

    fun warn(vararg args: Any?) = System.err.println(args.joinToString(" "))

    fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}

object JSON {
    /** Writes an object by its fields; as in JS, function values are left out. */
    private val gson = GsonBuilder().setExclusionStrategies(object : ExclusionStrategy {
        override fun shouldSkipField(field: FieldAttributes) = Function::class.java.isAssignableFrom(field.declaredClass)

        override fun shouldSkipClass(type: Class<*>) = false
    }).create()

    fun stringify(value: Any?): String = gson.toJson(value)
}
