// Stand-in for React Native's ReadableMap: a map that JS hands to native code.
package com.facebook.react.bridge

interface ReadableMap {
  fun getString(name: String): String?

  /** The entries, with nested maps turned into HashMaps too. */
  fun toHashMap(): HashMap<String, Any?>
}
