// Stand-in for React Native's WritableMap: a map that native code builds for JS.
package com.facebook.react.bridge

interface WritableMap : ReadableMap {
  fun putInt(key: String, value: Int)
  fun putString(key: String, value: String?)
  fun putNull(key: String)
  fun putMap(key: String, value: ReadableMap?)
}
