/*
 * Checks PayloadValidator against payment payloads built as JSON. A valid payload for each method
 * must give a null result, and each broken copy must be reported with the field whose rule it
 * breaks. Every broken case starts from one shared valid payload and changes one thing, so only
 * the rule under test should fail.
 */
package com.tordafen.payments

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PayloadValidatorTest {
  /**
   * Every payload shares the five base fields, and entries in fields are added after them, so a
   * field that is named again replaces the base value.
   */
  private fun payload(method: String, vararg fields: Pair<String, Any>) = JSONObject(
    mapOf("method" to method, "key_id" to "rzp_test_1", "amount" to "100", "currency" to "INR", "order_id" to "order_1") + fields,
  )

  private val upiIntent = payload("upi", "_[flow]" to "intent", "upi_app_package_name" to "com.example.upiapp")
  private val upiCollect = payload("upi", "_[flow]" to "collect", "vpa" to "shop.name@okbank")
  /**
   * The card is a valid nested object. Changes replace its entries by key, so card("cvv" to "123")
   * turns the numeric cvv into a string.
   */
  private fun card(vararg changes: Pair<String, Any>) = payload(
    "card",
    "card" to JSONObject(mapOf("number" to "4111111111111111", "name" to "A Buyer", "expiry_month" to 12, "expiry_year" to 30, "cvv" to 123) + changes),
  )
  private val netbanking = payload("netbanking", "bank" to "HDFC")
  private val wallet = payload("wallet", "wallet" to "paytm")

  @Test
  fun passesAValidPayloadOfEachMethod() {
    for (valid in listOf(upiIntent, upiCollect, card(), netbanking, wallet)) assertNull(valid.toString(), PayloadValidator.validate(valid))
  }

  @Test
  fun reportsTheFieldOfEachBrokenRule() {
    // Each pair names the field that validate should report. Copies are made through toString so
    // that each case edits its own JSONObject and the shared valid payloads stay unchanged for the
    // other cases.
    val cases = listOf(
      "method" to JSONObject(wallet.toString()).apply { remove("method") },
      "method" to JSONObject(wallet.toString()).put("method", "UPI"),
      "key_id" to JSONObject(wallet.toString()).put("key_id", ""),
      "key_id" to JSONObject(wallet.toString()).put("key_id", "key_1"),
      "amount" to JSONObject(wallet.toString()).apply { remove("amount") },
      "currency" to JSONObject(wallet.toString()).put("currency", " "),
      "gateway" to JSONObject(wallet.toString()).put("subscription_id", "sub_1"),
      "gateway" to JSONObject(wallet.toString()).apply { remove("order_id") },
      "customer_id" to JSONObject(wallet.toString()).put("recurring", "1"),
      "_[flow]" to JSONObject(upiIntent.toString()).put("_[flow]", "qr"),
      "upi_app_package_name" to JSONObject(upiIntent.toString()).put("upi_app_package_name", ""),
      "vpa" to JSONObject(upiCollect.toString()).put("vpa", "shop@ok-bank"),
      "card" to payload("card"),
      "card.name" to card("name" to ""),
      "card.cvv" to card("cvv" to "123"),
      "bank" to JSONObject(netbanking.toString()).put("bank", "hdfc"),
      "wallet" to JSONObject(wallet.toString()).put("wallet", "PayTM"),
    )
    // Comparing the two whole lists shows every mismatched case in one failure message instead of
    // stopping at the first one.
    assertEquals(cases.map { it.first }, cases.map { PayloadValidator.validate(it.second)?.field })
  }
}
