// Stand-in for the host's multi-map: values kept per key in insertion order.
package com.intellij.util.containers

class MultiMap<K, V> {

  private val map = LinkedHashMap<K, MutableList<V>>()

  fun putValue(key: K, value: V) {
    map.getOrPut(key) { mutableListOf() }.add(value)
  }

  operator fun get(key: K): Collection<V> =
    map[key] ?: emptyList()

  fun entrySet(): Set<Map.Entry<K, Collection<V>>> =
    map.entries

  fun containsKey(key: K): Boolean =
    key in map

  companion object {
    fun <K, V> create(): MultiMap<K, V> =
      MultiMap()

    /**
     * Mutable here; the host's empty map rejects puts.
     */
    fun <K, V> empty(): MultiMap<K, V> =
      MultiMap()
  }
}
