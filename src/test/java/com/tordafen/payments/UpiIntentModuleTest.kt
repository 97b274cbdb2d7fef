/*
 * Drives UpiIntentModule.launchUpiIntent through a Host and checks how its promise settles. It is
 * resolved with the result code, the response and the extras that the UPI app returned, or
 * rejected as NO_ACTIVITY, BUSY, LAUNCH_FAILED or NO_UPI_APP. Results reach the module through the
 * context's onActivityResult, matched by the request code of the intent it started.
 */
package com.tordafen.payments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.RecordingPromise
import com.tordafen.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpiIntentModuleTest {
  /**
   * JUnit makes a new instance for each test, so each test gets a fresh Host whose activity is
   * already current.
   */
  private val host = Host()

  private fun launch(intentUrl: String = "upi://pay?pa=shop@bank&am=5.00") =
    RecordingPromise().also { promise ->
      host.upi.launchUpiIntent(
        Arguments.createMap().apply {
          putString("intentUrl", intentUrl)
          putString("packageName", "com.example.upiapp")
        },
        promise,
      )
      // Returns once the promise has settled or an activity has been started. peek leaves the
      // started intent queued, so the test can still take it with nextStartedActivityForResult.
      host.idleUntil { promise.settled || shadowOf(host.activity).peekNextStartedActivityForResult() != null }
    }

  @Test
  fun startsTheUpiIntentAndResolvesWithWhatTheAppReturned() {
    val promise = launch()
    val started = shadowOf(host.activity).nextStartedActivityForResult
    // The module is expected to start an ACTION_VIEW intent for the exact URL, limited to the
    // given package.
    assertEquals(Intent.ACTION_VIEW, started.intent.action)
    assertEquals(Uri.parse("upi://pay?pa=shop@bank&am=5.00"), started.intent.data)
    assertEquals("com.example.upiapp", started.intent.`package`)

    // Delivered as the host's activity would deliver it. txnRef is put as an Int here, but the
    // extras are expected back as the string "42".
    host.context.onActivityResult(
      host.activity,
      started.requestCode,
      Activity.RESULT_OK,
      Intent().putExtra("response", "Status=SUCCESS").putExtra("txnRef", 42),
    )

    assertEquals(
      mapOf(
        "resultCode" to Activity.RESULT_OK,
        "response" to "Status=SUCCESS",
        "extras" to mapOf("response" to "Status=SUCCESS", "txnRef" to "42"),
      ),
      (promise.value as ReadableMap).toHashMap(),
    )
  }

  @Test
  fun rejectsWithNoActivityWhenNoneIsCurrent() {
    val promise = RecordingPromise()
    // With resume false no activity is current, so the rejection must come before the call
    // returns, without the looper being idled.
    Host(resume = false).upi.launchUpiIntent(Arguments.createMap().apply { putString("intentUrl", "upi://pay") }, promise)
    assertEquals("NO_ACTIVITY", promise.code)
  }

  @Test
  fun rejectsASecondLaunchAsBusyWhileOneIsPending() {
    val first = launch()
    // The first launch is still waiting for its result, so the second must be turned away without
    // settling the first.
    val second = launch()
    assertEquals("BUSY", second.code)
    assertFalse(first.settled)
  }

  @Test
  fun rejectsABlankUrlAndADisallowedScheme() {
    assertEquals("LAUNCH_FAILED", launch(intentUrl = " ").code)
    assertEquals("LAUNCH_FAILED", launch(intentUrl = "https://pay.example.com/?pa=shop@bank").code)
    // Neither rejected URL, the blank one or the https one, may have started an activity.
    assertNull(shadowOf(host.activity).nextStartedActivityForResult)
  }

  @Test
  fun rejectsWithNoUpiAppWhenNothingResolvesTheIntent() {
    // With checkActivities on, Robolectric fails to start an intent that no installed activity
    // resolves, so no UPI app handles it.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
    assertEquals("NO_UPI_APP", launch().code)
  }

  @Test
  fun ignoresAResultUnderAnotherRequestCode() {
    val promise = launch()
    val started = shadowOf(host.activity).nextStartedActivityForResult
    // A result under another request code must leave the promise pending. The cancel that follows,
    // with null data, settles it with null response and extras.
    host.context.onActivityResult(host.activity, started.requestCode + 1, Activity.RESULT_OK, Intent())
    assertFalse(promise.settled)
    host.context.onActivityResult(host.activity, started.requestCode, Activity.RESULT_CANCELED, null)
    assertEquals(mapOf("resultCode" to Activity.RESULT_CANCELED, "response" to null, "extras" to null), (promise.value as ReadableMap).toHashMap())
  }

  @Test
  fun invalidateRejectsAPendingLaunch() {
    val promise = launch()
    // Tearing the module down must reject the launch it was waiting on.
    host.upi.invalidate()
    assertEquals("LAUNCH_FAILED", promise.code)
  }
}
