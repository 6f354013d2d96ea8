// Stand-in for the uni-app host's UTS runtime (io.dcloud.uts), which is not served: JS number and
// string semantics (every Number compares and adds by value, as a double), Date, Math, UTSNumber.
package io.dcloud.uts

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

@JvmName("numberEqualsInfix")
infix fun Number.numberEquals(other: Number): Boolean = toDouble() == other.toDouble()

operator fun Number.plus(other: Number): Number = toDouble() + other.toDouble()

operator fun Number.minus(other: Number): Number = toDouble() - other.toDouble()

operator fun Number.times(other: Number): Number = toDouble() * other.toDouble()

operator fun Number.inc(): Number = toDouble() + 1

/** JS `toString(radix)`: whole numbers print without a fraction; anything else as toString(). */
fun Any.toString(radix: Number): String {
  if (this !is Number) return toString()
  val value = toDouble()
  if (value.isFinite() && value == kotlin.math.floor(value) && kotlin.math.abs(value) < 1e18) {
    return java.lang.Long.toString(value.toLong(), radix.toInt())
  }
  return value.toString()
}

/** UTF-16 code unit at [index], or null past the end. */
fun String.charCodeAt(index: Number): Number? = getOrNull(index.toInt())?.code

fun String.indexOf(searchString: String, fromIndex: Number = 0): Number =
  (this as CharSequence).indexOf(searchString, fromIndex.toInt())

/** JS slice: negative positions count from the end. */
fun String.slice(start: Number, end: Number? = null): String {
  fun clamp(position: Number): Int {
    val p = position.toInt()
    return if (p < 0) maxOf(0, length + p) else minOf(p, length)
  }
  val from = clamp(start)
  val to = if (end == null) length else clamp(end)
  return if (from < to) substring(from, to) else ""
}

fun String.toLowerCase(): String = lowercase()

object UTSNumber {
  fun from(value: Number): Number = value
}

object Date {
  fun now(): Number = System.currentTimeMillis()
}

object Math {
  fun floor(value: Number): Number = kotlin.math.floor(value.toDouble())

  fun random(): Number = kotlin.random.Random.nextDouble()
}
