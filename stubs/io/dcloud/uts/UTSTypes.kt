// Stand-in for the uni-app host's UTS runtime (io.dcloud.uts), which is not served: the JS-like
// objects, arrays, maps and callbacks that the plugins are compiled against. Only the members that
// the plugins call, written from those calls.
package io.dcloud.uts

/** Marks a field that the host's JSON conversion always fills. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER)
annotation class JsonNotNull

/** Base of the plugins' typed objects; JSON.stringify writes their fields. */
open class UTSObject

/** An object from JS: declared fields in subclasses, or free keys (from `_uO` and JSON.parse). */
open class UTSJSONObject : UTSObject() {
  @Transient
  internal val entries = LinkedHashMap<String, Any?>()

  operator fun get(key: String): Any? = entries[key]

  operator fun set(key: String, value: Any?) {
    entries[key] = value
  }
}

/** A JS array: `length` and indices may be any Number. */
open class UTSArray<T> : ArrayList<T>() {
  val length: Number
    get() = size

  operator fun get(index: Number): T = get(index.toInt())

  fun push(vararg items: T): Number {
    addAll(items)
    return size
  }

  fun join(separator: String = ","): String =
    joinToString(separator) { item -> item?.toString(10) ?: "" }
}

/** A function handed in from JS. The host (or a test) gives the body. */
open class UTSCallback(private val body: (args: List<Any?>) -> Unit) {
  /** Kotlin function that a plugin caches on this callback. */
  var fnJS: Any? = null

  fun invoke(vararg args: Any?) {
    body(args.toList())
  }
}

/** JS Map: insertion order, and number keys equal by value (8040001 and 8040001.0 are one key). */
open class Map<K, V>() {
  private val store = LinkedHashMap<Any?, V>()

  constructor(entries: Iterable<Iterable<*>>) : this() {
    for (entry in entries) {
      val pair = entry.toList()
      @Suppress("UNCHECKED_CAST")
      set(pair[0] as K, pair[1] as V)
    }
  }

  private fun keyOf(key: Any?): Any? = if (key is Number) key.toDouble() else key

  operator fun get(key: K): V? = store[keyOf(key)]

  fun set(key: K, value: V): Map<K, V> {
    store[keyOf(key)] = value
    return this
  }

  fun has(key: K): Boolean = store.containsKey(keyOf(key))

  fun delete(key: K): Boolean {
    val had = store.containsKey(keyOf(key))
    store.remove(keyOf(key))
    return had
  }
}

/** Array literal. */
fun <T> _uA(vararg items: T): UTSArray<T> {
  val array = UTSArray<T>()
  array.addAll(items)
  return array
}

/** Object literal. */
fun _uO(vararg entries: Pair<String, Any?>): UTSJSONObject {
  val obj = UTSJSONObject()
  for ((key, value) in entries) obj[key] = value
  return obj
}
