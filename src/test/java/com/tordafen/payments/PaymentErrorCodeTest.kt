/*
 * Checks that PaymentErrorCode.fromResultCode maps each listed result code, including -1 and 408,
 * to its error code, and that 1 falls back to E_UNKNOWN.
 */
package com.tordafen.payments

import org.junit.Assert.assertEquals
import org.junit.Test

class PaymentErrorCodeTest {
  @Test
  fun mapsEachKnownResultCodeAndUnknownOnesToUnknown() {
    val expected = mapOf(
      0 to "E_USER_CANCELLED",
      2 to "E_NETWORK_ERROR",
      3 to "E_AAR_INVALID_OPTIONS",
      4 to "E_PARSING_ERROR",
      5 to "E_PAYMENT_ERROR",
      6 to "E_TLS_ERROR",
      7 to "E_INCOMPATIBLE_PLUGIN",
      8 to "E_WEBVIEW_CREATION_FAILED",
      -1 to "E_INCOMPATIBLE_PLUGIN",
      408 to "E_POLL_TIMEOUT",
      1 to "E_UNKNOWN",
    )
    // mapValues keeps each result code as the key, so a mismatch shows which code went wrong.
    assertEquals(expected, expected.mapValues { (code, _) -> PaymentErrorCode.fromResultCode(code).code })
  }
}
