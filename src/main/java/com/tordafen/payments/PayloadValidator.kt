/*
 * Checks a payment payload JSONObject against a fixed series of rules and reports only the first
 * broken rule as a Violation, or null when every rule holds. Shared fields (method, key_id,
 * amount, currency, gateway id, recurring customer) are checked first, then one when branch
 * applies the rules for the chosen method.
 */
package com.tordafen.payments

import org.json.JSONObject

/**
 * Native-side pre-flight validator for Razorpay payloads.
 */
internal object PayloadValidator {

  data class Violation(val field: String, val message: String) {
    /**
     * Joins field and message, e.g. Violation("amount", "required (paise as string)") gives
     * "amount: required (paise as string)".
     */
    val combined: String get() = "${this.field}: $message"

    override fun toString(): String = "Violation(field=$field, message=$message)"
  }

  /**
   * Validate a Razorpay payload. Returns `null` if the payload passes; a
   * [Violation] on the first failure otherwise.
   *
   * Method coverage:
   *   - CAW              — order_id + recurring=1 + customer_id
   *   - UPI Intent       — _[flow]=intent + upi_app_package_name
   *   - UPI Collect      — VPA shape check
   *   - Card             — full struct
   *   - Netbanking       — BANK_CODE shape
   *   - Wallet           — lowercase alphanumeric
   */
  fun validate(payload: JSONObject): Violation? {
    // optString with a default turns a missing key into an empty string, so absent and blank
    // fields both fail the isBlank checks; the set match is case-sensitive, so "UPI" is rejected.
    val method = payload.optString("method", "")
    if (method.isBlank()) return Violation("method", "required")
    if (method !in setOf("upi", "card", "netbanking", "wallet")) {
      return Violation("method", "must be upi|card|netbanking|wallet")
    }
    val keyId = payload.optString("key_id", "")
    if (keyId.isBlank()) return Violation("key_id", "required")
    if (!keyId.startsWith("rzp_")) return Violation("key_id", "must start with rzp_")

    val amount = payload.optString("amount", "")
    // Only presence is checked; a numeric amount also passes because optString stringifies it.
    if (amount.isBlank()) return Violation("amount", "required (paise as string)")
    val currency = payload.optString("currency", "")
    if (currency.isBlank()) return Violation("currency", "required")

    // An id given as a blank string counts as absent, so {subscription_id: "", order_id: "o1"}
    // passes the exactly-one rule as an order.
    val hasSubscriptionId = payload.has("subscription_id") && payload.optString("subscription_id").isNotBlank()
    val hasOrderId = payload.has("order_id") && payload.optString("order_id").isNotBlank()
    if (hasSubscriptionId && hasOrderId) {
      return Violation("gateway", "exactly one of subscription_id/order_id")
    }
    if (!hasSubscriptionId && !hasOrderId) {
      return Violation("gateway", "must specify subscription_id or order_id")
    }

    // CAW recurring requires customer_id.
    if (hasOrderId && payload.optString("recurring") == "1") {
      // optString renders a numeric 1 as "1", so recurring given as number or string triggers this
      // check.
      val hasCustomerId = payload.has("customer_id") && payload.optString("customer_id").isNotBlank()
      if (!hasCustomerId) {
        return Violation("customer_id", "required for CAW recurring (order_id + recurring=1)")
      }
    }

    when (method) {
      "upi" -> {
        // A missing _[flow] reads as "" and falls to the else branch.
        val flow = payload.optString("_[flow]")
        when (flow) {
          "intent" -> {
            val pkg = payload.optString("upi_app_package_name")
            if (pkg.isBlank()) {
              return Violation("upi_app_package_name", "required for intent flow")
            }
          }
          "collect" -> {
            val vpa = payload.optString("vpa")
            // Look for `vpa` characters: handle@bank
            val vpaPattern = Regex("^[A-Za-z0-9.\\-_]{2,256}@[A-Za-z]{2,64}$")
            if (!vpaPattern.matches(vpa)) {
              return Violation("vpa", "malformed: $vpa")
            }
          }
          else -> {
            return Violation("_[flow]", "must be intent|collect")
          }
        }
      }
      "card" -> {
        val card = payload.optJSONObject("card") ?: return Violation("card", "required object")
        for (field in listOf("number", "name")) {
          val v = card.optString(field)
          if (v.isBlank()) return Violation("card.$field", "required")
        }
        for (field in listOf("expiry_month", "expiry_year", "cvv")) {
          val v = card.opt(field)
          // opt returns the raw stored value, so a string such as "12" fails here.
          if (v !is Number) return Violation("card.$field", "must be integer")
        }
      }
      "netbanking" -> {
        val bank = payload.optString("bank")
        // Four uppercase letters with an optional underscore and single letter: "HDFC" and
        // "HDFC_R" match, "hdfc" and "HDFC_RE" do not.
        if (!Regex("^[A-Z]{4}(_[A-Z])?$").matches(bank)) {
          return Violation("bank", "must be uppercase 4-letter code: $bank")
        }
      }
      "wallet" -> {
        val wallet = payload.optString("wallet")
        if (!Regex("^[a-z0-9]+$").matches(wallet)) {
          return Violation("wallet", "must be lowercase alphanumeric: $wallet")
        }
      }
    }
    return null
  }
}
