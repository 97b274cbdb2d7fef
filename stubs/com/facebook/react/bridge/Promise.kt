// Stand-in for React Native's Promise: how a native module settles a JS call.
package com.facebook.react.bridge

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?)
  fun reject(code: String, message: String?, throwable: Throwable?)
  fun reject(code: String, message: String?, userInfo: WritableMap)
}
