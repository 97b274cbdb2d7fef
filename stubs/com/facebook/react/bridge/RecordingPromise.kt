// A plain Promise, as the host's bridge hands one in: it records what it was settled with.
package com.facebook.react.bridge

class RecordingPromise : Promise {
  @Volatile var settled = false
    private set
  @Volatile var value: Any? = null
    private set
  @Volatile var code: String? = null
    private set
  @Volatile var message: String? = null
    private set
  @Volatile var userInfo: WritableMap? = null
    private set

  override fun resolve(value: Any?) {
    this.value = value
    settled = true
  }

  override fun reject(code: String, message: String?) = reject(code, message, null as Throwable?)

  /**
   * The throwable is dropped here, whereas React Native's promise sends its stack trace to JS.
   */
  override fun reject(code: String, message: String?, throwable: Throwable?) {
    this.code = code
    this.message = message
    settled = true
  }

  override fun reject(code: String, message: String?, userInfo: WritableMap) {
    this.userInfo = userInfo
    reject(code, message)
  }

  override fun toString(): String =
    if (code == null) "resolved $value" else "rejected $code: $message" + (userInfo?.let { " $it" } ?: "")
}
