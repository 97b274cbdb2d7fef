package com.tordafen.payments

import logging.Logger
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap
import org.json.JSONObject

/**
 * UPI intent launcher.
 *
 * Launches a gateway-supplied UPI intent URL with startActivityForResult and
 * resolves the JS promise with the result code, the `response` extra and all
 * other extras once the UPI app returns.
 *
 * The intent URI is parsed via `android.net.Uri.parse` and ONLY allowed
 * schemes (`upi`, `phonepe`, `tez`, `paytm`, `bhim`, `ppesim`) are
 * forwarded to the OS.
 */
class UpiIntentModule(
  private val ctx: ReactApplicationContext,
) : ReactContextBaseJavaModule(ctx) {

  // Held during a single launchUpiIntent() call. Cleared as soon as the
  // promise settles. The double-resolve guard `resolved` protects against a
  // replay if the host re-delivers onActivityResult.
  @Volatile private var pendingPromise: Promise? = null
  @Volatile private var resolved: Boolean = false

  /**
   * Registered once in init and removed in invalidate, so this one listener serves every launch
   * for the module's lifetime.
   */
  private val activityResultListener = object : BaseActivityEventListener() {
    override fun onActivityResult(
      activity: Activity,
      requestCode: Int,
      resultCode: Int,
      intent: Intent?,
    ) {
      // Results for other request codes arrive here too and must be left alone.
      if (requestCode != REQUEST_CODE) return
      // A null here means no launch is pending: it already settled, was rejected, or the bridge
      // was invalidated.
      val promise = pendingPromise ?: run {
        Logger.debug(TAG, "onActivityResult with no pending promise (process recreation?) resultCode=$resultCode")
        return
      }
      if (resolved) {
        Logger.debug(TAG, "onActivityResult fired again after resolve, ignoring resultCode=$resultCode")
        return
      }
      // Marked settled and cleared before resolving, so a repeated delivery is ignored and the
      // next launch is not rejected as BUSY.
      resolved = true
      pendingPromise = null
      val response: String? = intent?.getStringExtra("response")
      val extras = collectExtras(intent)
      Logger.json(TAG, JSONObject().apply {
        put("event", "upi_intent.result")
        put("resultCode", resultCode)
        put("response", response ?: JSONObject.NULL)
        // The log gets its own JSON copy of the extras. The promise gets the separate map built
        // above.
        put("extras", extrasToJson(intent))
      })
      promise.resolve(
        Arguments.createMap().apply {
          putInt("resultCode", resultCode)
          // The keys are always present: absent values are sent as explicit nulls rather than left
          // out.
          if (response != null) putString("response", response) else putNull("response")
          if (extras != null) putMap("extras", extras) else putNull("extras")
        },
      )
    }
  }

  init {
    ctx.addActivityEventListener(activityResultListener)
  }

  override fun getName(): String = NAME

  override fun invalidate() {
    // Reject any pending promise when the bridge is torn down mid-flight.
    ctx.removeActivityEventListener(activityResultListener)
    // Cleared before rejecting, so a result that arrives later finds nothing pending.
    pendingPromise?.let {
      pendingPromise = null
      resolved = true
      // A reject that throws during teardown is swallowed, so super.invalidate still runs.
      runCatching { it.reject("LAUNCH_FAILED", "Bridge invalidated before UPI result") }
    }
    super.invalidate()
  }

  /**
   * Payload contract:
   * ```
   * {
   *   intentUrl: "upi://pay?pa=...&am=...&cu=INR&mc=...&tn=...",
   *   packageName: "com.phonepe.app",       // optional, picks the UPI app
   * }
   * ```
   *
   * Resolves to:
   * ```
   * {
   *   resultCode: the activity result code,
   *   response:   "<UPI app's response>",   // optional, may be null
   *   extras:     { … }                     // optional, may be null
   * }
   * ```
   *
   * A cancelled payment resolves (with its result code) rather than rejects.
   */
  @ReactMethod
  fun launchUpiIntent(options: ReadableMap, promise: Promise) {
    // Rejected without touching pendingPromise, so any launch already in flight is unaffected.
    val activity = reactApplicationContext.currentActivity ?: run {
      promise.reject("NO_ACTIVITY", "Foreground activity not available")
      return
    }
    // Prevent a second UPI launch from clobbering pendingPromise.
    if (pendingPromise != null) {
      promise.reject("BUSY", "UPI payment already in progress")
      return
    }
    val rawUri = options.getString("intentUrl")
    if (rawUri.isNullOrBlank()) {
      promise.reject("LAUNCH_FAILED", "intentUrl is required")
      return
    }
    val packageName = options.getString("packageName")

    // Scheme allowlist: reject the request before it ever reaches the OS
    // unless the parsed URI uses one of ALLOWED_SCHEMES.
    val uri = Uri.parse(rawUri)
    val scheme = uri.scheme?.lowercase()
    if (scheme == null || scheme !in ALLOWED_SCHEMES) {
      promise.reject("LAUNCH_FAILED", "Disallowed URI scheme '$scheme' — intentUrl rejected")
      return
    }

    // Set before posting to the UI thread, so a second call made before the launch runs is
    // rejected as BUSY.
    pendingPromise = promise
    resolved = false
    Logger.json(TAG, JSONObject().apply {
      put("event", "upi_intent.launch")
      put("upi_app_package_name", packageName ?: JSONObject.NULL)
    })

    UiThreadUtil.runOnUiThread {
      try {
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
          // A non-blank package limits resolution to that app. If it is not installed,
          // ActivityNotFoundException follows.
          if (!packageName.isNullOrBlank()) setPackage(packageName)
        }
        activity.startActivityForResult(intent, REQUEST_CODE)
      } catch (e: ActivityNotFoundException) {
        Logger.error("UpiIntentModule.launchUpiIntent", e)
        clearAndReject(promise, "NO_UPI_APP", "No UPI app found to handle the intent", e)
      } catch (e: Throwable) {
        Logger.error("UpiIntentModule.launchUpiIntent", e)
        clearAndReject(promise, "LAUNCH_FAILED", e.localizedMessage, e)
      }
    }
  }

  /**
   * Marking the promise settled makes any late onActivityResult for this launch a no-op.
   */
  private fun clearAndReject(promise: Promise, code: String, message: String?, e: Throwable) {
    pendingPromise = null
    resolved = true
    promise.reject(code, message, e)
  }

  /**
   * Returns null when there are no extras, so "extras" comes out as null rather than as an empty
   * map.
   */
  private fun collectExtras(intent: Intent?): WritableMap? {
    val bundle = intent?.extras ?: return null
    return Arguments.createMap().apply {
      for (key in bundle.keySet()) {
        // Every extra is stringified; values that cannot be read become null.
        val value = runCatching { bundle.get(key) }.getOrNull()
        putString(key, value?.toString())
      }
    }
  }

  /**
   * Unlike collectExtras, this returns {} when there are no extras.
   */
  private fun extrasToJson(intent: Intent?): JSONObject {
    val bundle = intent?.extras ?: return JSONObject()
    val out = JSONObject()
    for (key in bundle.keySet()) {
      val value = runCatching { bundle.get(key) }.getOrNull()
      out.put(key, value?.toString() ?: JSONObject.NULL)
    }
    return out
  }

  companion object {
    private const val TAG = "UpiIntentModule"
    private const val NAME = "TordafenUpiIntent"
    // Request code used to match the UPI app's onActivityResult.
    private const val REQUEST_CODE = 7402

    // Schemes that the gateway is expected to issue for UPI intent flows.
    // Anything outside this set is rejected at the module boundary.
    private val ALLOWED_SCHEMES = setOf(
      "upi",
      "phonepe",
      "tez",
      "paytm",
      "bhim",
      "ppesim",
    )
  }
}
