// Stand-in for the uni-app host's UTS runtime (io.dcloud.uts), which is not served: JSON and
// console. JSON.parse hands the parsing to Android's org.json; stringify writes the objects'
// fields the way JS would (functions left out).
package io.dcloud.uts

import android.util.Log
import java.lang.reflect.Modifier
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object JSON {
  fun stringify(value: Any?): String = when (value) {
    null -> "null"
    is String -> quote(value)
    is Number -> if (value.toDouble().isFinite()) value.toString(10) else "null"
    is Boolean -> value.toString()
    is Throwable -> quote(value.toString())
    is Iterable<*> -> value.joinToString(",", "[", "]") { stringify(it) }
    is Array<*> -> value.joinToString(",", "[", "]") { stringify(it) }
    is kotlin.collections.Map<*, *> -> writeObject(value.entries.map { (k, v) -> k.toString() to v })
    else -> writeObject(fieldsOf(value) + ((value as? UTSJSONObject)?.entries?.toList() ?: emptyList()))
  }

  fun parse(text: String): Any? = fromOrgJson(JSONTokener(text).nextValue())

  private fun writeObject(fields: List<Pair<String, Any?>>): String =
    fields.filter { (_, v) -> v !is Function<*> && v !is UTSCallback }
      .joinToString(",", "{", "}") { (k, v) -> quote(k) + ":" + stringify(v) }

  /** As JS writes strings: org.json's quoting, without its escaped slashes. */
  private fun quote(text: String): String = JSONObject.quote(text).replace("\\/", "/")

  /** Instance fields from the base class down, each name once, read through its getter if any. */
  private fun fieldsOf(value: Any): List<Pair<String, Any?>> {
    val classes = generateSequence<Class<*>>(value.javaClass) { it.superclass }
      .takeWhile { it != Any::class.java }.toList().asReversed()
    val seen = LinkedHashMap<String, Any?>()
    for (clazz in classes) {
      for (field in clazz.declaredFields) {
        if (Modifier.isStatic(field.modifiers) || Modifier.isTransient(field.modifiers) || field.isSynthetic) continue
        val getter = "get" + field.name.replaceFirstChar { it.uppercase() }
        seen[field.name] = try {
          value.javaClass.getMethod(getter).invoke(value)
        } catch (_: NoSuchMethodException) {
          field.isAccessible = true
          field.get(value)
        }
      }
    }
    return seen.toList()
  }

  private fun fromOrgJson(value: Any?): Any? = when (value) {
    JSONObject.NULL, null -> null
    is JSONObject -> UTSJSONObject().also { obj ->
      for (key in value.keys()) obj[key] = fromOrgJson(value.get(key))
    }
    is JSONArray -> UTSArray<Any?>().also { array ->
      for (i in 0 until value.length()) array.add(fromOrgJson(value.get(i)))
    }
    else -> value
  }
}

/** JS console, written to the Android log under the tag "console". */
object console {
  fun log(vararg args: Any?) {
    Log.i("console", line(args))
  }

  fun warn(vararg args: Any?) {
    Log.w("console", line(args))
  }

  fun error(vararg args: Any?) {
    Log.e("console", line(args))
  }

  private fun line(args: Array<out Any?>): String =
    args.joinToString(" ") { if (it is String) it else JSON.stringify(it) }
}
