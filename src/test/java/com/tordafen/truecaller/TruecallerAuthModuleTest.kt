/*
 * Drives TruecallerAuthModule through a Host and plays the Truecaller app by answering the consent
 * intent that it starts. isUsable needs a current activity and an installed com.truecaller
 * package. signIn sends a state and a PKCE code challenge, resolves with the authorization code
 * and its verifier, and rejects when the returned state differs. Answers travel through the
 * activity's result path, so a sign-in must still settle when the activity is recreated during
 * consent. Failures map to TC_* codes.
 */
package com.tordafen.truecaller

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.RecordingPromise
import com.tordafen.Host
import java.security.MessageDigest
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TruecallerAuthModuleTest {
  private fun isUsable(host: Host) = RecordingPromise().also { promise ->
    host.truecaller.isUsable(promise)
    // The module posts its work to the main looper, which has to be run before the promise
    // settles.
    host.idleUntil { promise.settled }
  }.value

  /** Signs in on [host] and lets the Truecaller app answer the intent it was sent with [answer]. */
  private fun signIn(host: Host = Host().apply { installTruecaller() }, answer: (Intent) -> Intent) =
    RecordingPromise().also { promise ->
      host.truecaller.signIn(promise)
      val consent = host.awaitLaunch()!!
      // receiveResult calls the activity's own onActivityResult, and there the result registry
      // takes the answer, not the context's listeners.
      shadowOf(host.activity).receiveResult(consent.intent, Activity.RESULT_OK, answer(consent.intent))
      host.idleUntil { promise.settled }
    }

  private fun signInFails(host: Host) = RecordingPromise().also { promise ->
    host.truecaller.signIn(promise)
    host.idleUntil { promise.settled }
  }.code

  /**
   * Answers as the app does on consent, echoing the state that it was sent so that the state check
   * passes.
   */
  private fun granted(sent: Intent) =
    Intent().putExtra("authorization_code", "tc-code").putExtra("state", sent.getStringExtra("state"))

  @Test
  fun isUsableOnlyWithAnActivityAndTheTruecallerApp() {
    // This covers no app, then no current activity, then both present; only the last is usable.
    assertEquals(false, isUsable(Host()))
    assertEquals(false, isUsable(Host(resume = false).apply { installTruecaller() }))
    assertEquals(true, isUsable(Host().apply { installTruecaller() }))
  }

  @Test
  fun signInResolvesTheCodeAndTheVerifierWhoseChallengeWasSent() {
    var challenge: String? = null
    // The challenge is captured from the sent intent, so the verifier can be checked against it
    // afterwards.
    val promise = signIn { sent -> granted(sent).also { challenge = sent.getStringExtra("code_challenge") } }

    val result = (promise.value as ReadableMap).toHashMap()
    assertEquals("tc-code", result["authorizationCode"])
    // The verifier is proven by recomputing its S256 challenge: the base64url SHA-256 without
    // padding must equal what was sent.
    val sha256 = MessageDigest.getInstance("SHA-256").digest((result["codeVerifier"] as String).toByteArray())
    assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(sha256), challenge)
  }

  @Test
  fun rejectsAReturnedStateThatDiffers() {
    val promise = signIn { granted(it).putExtra("state", "forged") }
    assertEquals("TC_STATE_MISMATCH", promise.code)
  }

  @Test
  fun mapsSdkFailuresAndKeepsTheirCode() {
    // SDK error codes 2, 5 and 7 map to TC_DENIED, TC_NOT_USABLE and TC_ERROR, and the SDK code is
    // passed on in userInfo as errorCode.
    for ((sdkCode, rejectCode) in listOf(2 to "TC_DENIED", 5 to "TC_NOT_USABLE", 7 to "TC_ERROR")) {
      val promise = signIn { Intent().putExtra("error_code", sdkCode).putExtra("error_message", "no") }
      assertEquals(rejectCode, promise.code)
      assertEquals(mapOf("errorCode" to sdkCode), promise.userInfo?.toHashMap())
    }
  }

  @Test
  fun rejectsAsNotUsableWhenVerificationIsRequiredOrTheAppIsMissing() {
    // Without the app installed, signIn rejects before anything is launched. A
    // verification_required answer is rejected in the same way.
    assertEquals("TC_NOT_USABLE", signInFails(Host()))
    assertEquals("TC_NOT_USABLE", signIn { Intent().putExtra("verification_required", true) }.code)
  }

  @Test
  fun rejectsWithNoActivityWhenTheCurrentOneIsNoFragmentActivity() {
    // A plain Activity has no activity result registry, so signIn needs the current activity to be
    // a FragmentActivity.
    val host = Host(Robolectric.buildActivity(Activity::class.java).setup().get()).apply { installTruecaller() }
    assertEquals("TC_NO_ACTIVITY", signInFails(host))
  }

  @Test
  fun settlesASignInWhoseActivityIsRecreatedDuringConsent() {
    val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
    val host = Host(controller.get()).apply { installTruecaller() }
    val promise = RecordingPromise()
    host.truecaller.signIn(promise)
    val consent = host.awaitLaunch()!!

    // recreate carries the registry's keys and request codes through saved state, so the consent's
    // request code still maps to the same key in the new activity.
    val recreated = controller.recreate().get()
    // The new activity becomes current, as the host reports it on resume.
    host.context.onHostResume(recreated)
    // As React Native's activity does: its own result handling first, then the listeners.
    val answer = granted(consent.intent)
    shadowOf(recreated).callOnActivityResult(consent.requestCode, Activity.RESULT_OK, answer)
    // The module may hear of this result both from the registry and from this listener call.
    // Either way the promise must end resolved with the code.
    host.context.onActivityResult(recreated, consent.requestCode, Activity.RESULT_OK, answer)
    host.idleUntil { promise.settled }
    assertEquals("tc-code", (promise.value as ReadableMap).toHashMap()["authorizationCode"])
  }

  @Test
  fun rejectsASecondSignInAndAPendingOneOnInvalidate() {
    val host = Host().apply { installTruecaller() }
    val first = RecordingPromise()
    host.truecaller.signIn(first)
    host.awaitLaunch()!!

    // While the first sign-in waits, a second one is rejected as TC_ERROR. invalidate then rejects
    // the first with the same code.
    assertEquals("TC_ERROR", signInFails(host))
    host.truecaller.invalidate()
    assertEquals("TC_ERROR", first.code)
  }
}
