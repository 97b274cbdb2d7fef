// Stand-in for React Native's Arguments: makes the maps that cross the bridge, here backed by a
// plain map instead of React Native's native one.
package com.facebook.react.bridge

object Arguments {
  fun createMap(): WritableMap = HashBackedMap()

  private class HashBackedMap : WritableMap {
    private val entries = LinkedHashMap<String, Any?>()

    override fun getString(name: String): String? = entries[name] as String?

    override fun toHashMap(): HashMap<String, Any?> =
      HashMap(entries.mapValues { (_, value) -> if (value is ReadableMap) value.toHashMap() else value })

    override fun putInt(key: String, value: Int) { entries[key] = value }
    override fun putString(key: String, value: String?) { entries[key] = value }
    override fun putNull(key: String) { entries[key] = null }
    override fun putMap(key: String, value: ReadableMap?) { entries[key] = value }

    override fun toString(): String = entries.toString()
  }
}
