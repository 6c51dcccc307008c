/*
 * Stand-in for the uni-app UTS runtime (io.dcloud.uts), which no registry serves: the collection
 * and record types that the plug-in calls, with JavaScript's Array and Map behaviour.
 */
package io.dcloud.uts

annotation class JsonNotNull

open class UTSObject

open class UTSArray<E> : ArrayList<E>() {
	var length: Number
		get() = size
		set(value) {
			while (size > value.toInt()) removeAt(size - 1)
		}

	operator fun get(index: Number): E = get(index.toInt())

	fun push(item: E): Number {
		add(item)
		return size
	}

	fun shift(): E? = if (isEmpty()) null else removeAt(0)

	fun join(separator: String): String = joinToString(separator)
}

open class Map<K, V> {
	private val entries = LinkedHashMap<K, V>()

	val size: Number
		get() = entries.size

	fun set(key: K, value: V): Map<K, V> {
		entries[key] = value
		return this
	}

	fun get(key: K): V? = entries[key]

	fun has(key: K): Boolean = entries.containsKey(key)

	fun delete(key: K): Boolean = entries.remove(key) != null

	fun clear() = entries.clear()

	fun forEach(callback: (V) -> Unit) {
		for (value in ArrayList(entries.values)) callback(value)
	}
}
