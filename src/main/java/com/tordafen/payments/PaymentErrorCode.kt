/*
 * Defines the E_-prefixed error codes and maps integer result codes onto them, falling back to
 * UNKNOWN for any unlisted value.
 */
package com.tordafen.payments

/**
 * Stable error-code constants, namespaced `E_`.
 */
internal enum class PaymentErrorCode(val code: String, private val statusCode: Int? = null) {
  NO_CURRENT_ACTIVITY("E_NO_ACTIVITY"),
  PAYMENT_IN_PROGRESS("E_PAYMENT_IN_PROGRESS"),
  INVALID_PAYLOAD("E_INVALID_PAYLOAD"),
  DISCOVERY_FAILED("E_DISCOVERY_FAILED"),
  UNKNOWN("E_UNKNOWN"),
  USER_CANCELLED("E_USER_CANCELLED"),
  NETWORK_ERROR("E_NETWORK_ERROR"),
  AAR_INVALID_OPTIONS("E_AAR_INVALID_OPTIONS"),
  PARSING_ERROR("E_PARSING_ERROR"),
  PAYMENT_ERROR("E_PAYMENT_ERROR"),
  TLS_ERROR("E_TLS_ERROR"),
  INCOMPATIBLE_PLUGIN("E_INCOMPATIBLE_PLUGIN"),
  WEBVIEW_CREATION_FAILED("E_WEBVIEW_CREATION_FAILED"),
  POLL_TIMEOUT("E_POLL_TIMEOUT", 408),
  ;

  companion object {
    /**
     * Map an integer result code onto an error code.
     * Unrecognised codes resolve to [UNKNOWN].
     */
    fun fromResultCode(code: Int): PaymentErrorCode = when (code) {
      0 -> USER_CANCELLED
      2 -> NETWORK_ERROR
      3 -> AAR_INVALID_OPTIONS
      4 -> PARSING_ERROR
      5 -> PAYMENT_ERROR
      6 -> TLS_ERROR
      7 -> INCOMPATIBLE_PLUGIN
      8 -> WEBVIEW_CREATION_FAILED
      -1 -> INCOMPATIBLE_PLUGIN
      // Compares against POLL_TIMEOUT's own statusCode, so 408 resolves to POLL_TIMEOUT.
      POLL_TIMEOUT.statusCode -> POLL_TIMEOUT
      else -> UNKNOWN
    }
  }
}
