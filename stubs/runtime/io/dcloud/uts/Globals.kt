/*
 * Stand-in for the uni-app UTS runtime (io.dcloud.uts), which no registry serves: console, Date,
 * Math and the JavaScript-style Number and String operations that the plug-in imports. Number
 * operations compute on the values, whatever their concrete Kotlin type.
 */
package io.dcloud.uts

object console {
	fun log(vararg items: Any?) = println(items.joinToString(" "))
}

open class Date {
	companion object {
		fun now(): Number = System.currentTimeMillis()
	}
}

object Math {
	fun round(x: Number): Number = kotlin.math.floor(x.toDouble() + 0.5).toLong()
}

private fun Number.isWhole(): Boolean = this is Int || this is Long || this is Short || this is Byte

private fun whole(value: Long): Number = if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value

private fun compute(a: Number, b: Number, onLong: (Long, Long) -> Long, onDouble: (Double, Double) -> Double): Number =
	if (a.isWhole() && b.isWhole()) whole(onLong(a.toLong(), b.toLong())) else onDouble(a.toDouble(), b.toDouble())

operator fun Number.plus(other: Number): Number = compute(this, other, Long::plus, Double::plus)

operator fun Number.minus(other: Number): Number = compute(this, other, Long::minus, Double::minus)

operator fun Number.inc(): Number = this + 1

operator fun Number.compareTo(other: Number): Int =
	if (isWhole() && other.isWhole()) toLong().compareTo(other.toLong()) else toDouble().compareTo(other.toDouble())

infix fun Number.and(other: Number): Number = toLong().toInt() and other.toLong().toInt()

infix fun Number.shr(other: Number): Number = toLong().toInt() shr other.toInt()

fun numberEquals(a: Number, b: Number): Boolean = a.compareTo(b) == 0

fun Number.toString(radix: Number): String {
	val value = toDouble()
	return if (value == kotlin.math.floor(value)) java.lang.Long.toString(value.toLong(), radix.toInt()) else value.toString()
}

fun String.substring(start: Number, end: Number): String = subSequence(start.toInt(), end.toInt()).toString()
