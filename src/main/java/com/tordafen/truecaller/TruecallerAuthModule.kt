package com.tordafen.truecaller

import android.app.Activity
import android.content.Intent
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.ActivityEventListener
import com.truecaller.android.sdk.oAuth.CodeVerifierUtil
import com.truecaller.android.sdk.oAuth.TcOAuthCallback
import com.truecaller.android.sdk.oAuth.TcOAuthData
import com.truecaller.android.sdk.oAuth.TcOAuthError
import com.truecaller.android.sdk.oAuth.TcSdk
import com.truecaller.android.sdk.oAuth.TcSdkOptions
import java.lang.ref.WeakReference
import java.math.BigInteger
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * Native Truecaller OAuth bridge using the authorization-code flow.
 * Resolves only `{ authorizationCode, codeVerifier }`; no token exchange
 * happens in this module.
 *
 * Every Truecaller SDK call runs on a dedicated single-thread background
 * executor. Only the result-launcher registration and the consent launch
 * hop to the UI thread. The pending promise is settled once: on success,
 * or on any error.
 */
class TruecallerAuthModule(private val ctx: ReactApplicationContext) :
    ReactContextBaseJavaModule(ctx), ActivityEventListener {

    // Dedicated single-thread executor: serialises every TcSdk touch off the
    // main thread, including the shared init and the one pending sign-in.
    private val tcExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        // Single named daemon worker so it never blocks process shutdown.
        Thread(r, "truecaller-init").apply { isDaemon = true }
    }

    /**
     * These three fields are set together in doSignIn and cleared together in clearPending(). They
     * are volatile because the worker, the UI thread and the SDK callbacks all read them.
     */
    @Volatile private var pendingSignIn: Promise? = null
    @Volatile private var pendingState: String? = null
    @Volatile private var pendingCodeVerifier: String? = null
    /**
     * Together with launcherActivityRef, this identifies which activity the launcher belongs to.
     * invalidate() nulls both.
     */
    private var authLauncher: ActivityResultLauncher<Intent>? = null
    private var launcherActivityRef: WeakReference<FragmentActivity>? = null
    // Set once TcSdk.init() has run; cleared in invalidate().
    @Volatile private var initialized = false

    override fun getName() = "TruecallerAuth"

    init {
        // The listener is registered once, for the life of this module instance.
        ctx.addActivityEventListener(this)
    }

    private val tcOAuthCallback: TcOAuthCallback = TruecallerAuthCallback()

    // The SDK result arrives through the launcher registered in [ensureLauncher]. If the launcher's
    // activity was recreated meanwhile, the new activity's registry holds the result under the
    // launcher's key until a launcher is registered there, so the pending sign-in's launcher moves to it.
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        if (pendingSignIn != null && activity is FragmentActivity && launcherActivityRef?.get()?.isDestroyed != false) {
            ensureLauncher(activity)
        }
    }
    override fun onNewIntent(intent: Intent) {}

    // Class name plus identity hash of an Activity (null-safe), for logging.
    private fun actInfo(a: Activity?): String =
        if (a == null) "null" else "${a.javaClass.simpleName}@${System.identityHashCode(a)}"

    // Drops the pending sign-in. Callers capture the promise and the values they
    // need before calling this.
    private fun clearPending() {
        Log.d(TAG, "clearPending [thread=${Thread.currentThread().name}] hadPending=${pendingSignIn != null}")
        pendingSignIn = null
        pendingState = null
        pendingCodeVerifier = null
    }

    // Reuses the launcher if it was registered against the same activity;
    // otherwise unregisters the old one and registers a new launcher that
    // forwards the result to the SDK.
    private fun ensureLauncher(activity: FragmentActivity): ActivityResultLauncher<Intent> {
        val existing = authLauncher
        val existingRef = launcherActivityRef
        // The identity check and the weak reference together mean a launcher is reused only for
        // this exact, still-live activity. A collected activity reads as null and forces a new
        // registration.
        if (existing != null && existingRef?.get() === activity) {
            Log.d(TAG, "ensureLauncher: reuse launcher for activity=${actInfo(activity)}")
            return existing
        }
        Log.d(TAG, "ensureLauncher: register new launcher for activity=${actInfo(activity)}")
        // A failed unregister of the stale launcher is ignored so that it cannot block registering
        // the new one.
        runCatching { existing?.unregister() }
        // This register overload has no lifecycle owner, so it is not removed automatically. It
        // must be unregistered explicitly, as done here and in invalidate().
        val launcher = activity.activityResultRegistry.register(
            "truecaller_oauth",
            ActivityResultContracts.StartActivityForResult(),
        ) { result ->
            Log.d(TAG, "launcher callback: forwarding result to onActivityResultObtained resultCode=${result.resultCode} activity=${actInfo(activity)} [thread=${Thread.currentThread().name}]")
            try {
                // This passes the activity the launcher was registered against, which is the one
                // captured by this lambda.
                TcSdk.getInstance().onActivityResultObtained(activity, result.resultCode, result.data)
            } catch (t: Throwable) {
                Log.e(TAG, "launcher callback: onActivityResultObtained threw: ${t.localizedMessage}")
                // Settle the pending promise as an error rather than stranding JS.
                pendingSignIn?.let {
                    clearPending()
                    it.reject("TC_ERROR", t.localizedMessage ?: "Truecaller result handling failed", t)
                }
            }
        }
        authLauncher = launcher
        launcherActivityRef = WeakReference(activity)
        return launcher
    }

    @ReactMethod
    fun isUsable(promise: Promise) {
        // The SDK init and probe run on the background executor, never on the
        // calling thread.
        try {
            tcExecutor.execute {
                try {
                    val activity = ctx.currentActivity
                    if (activity == null) {
                        // isUsable never rejects. Every branch resolves true or false exactly
                        // once.
                        promise.resolve(false)
                        return@execute
                    }
                    if (!isTruecallerAppInstalled()) {
                        promise.resolve(false)
                        return@execute
                    }
                    // Read-only OAuth-usability probe: does not launch the consent intent.
                    if (!ensureInitialized(activity)) {
                        promise.resolve(false)
                        return@execute
                    }
                    val usable = TcSdk.getInstance().isOAuthFlowUsable
                    Log.d(TAG, "isUsable: isOAuthFlowUsable=$usable [thread=${Thread.currentThread().name}]")
                    promise.resolve(usable)
                } catch (t: Throwable) {
                    // Any failure of the probe reports "not usable".
                    Log.e(TAG, "isUsable: probe threw, resolving false: ${t.localizedMessage}")
                    // This also covers a throwing init, so a probe failure cannot strand the
                    // promise.
                    promise.resolve(false)
                }
            }
        } catch (rejected: RejectedExecutionException) {
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun signIn(promise: Promise) {
        // Hand the init, probe and consent launch to the background worker;
        // the promise is settled by doSignIn or the SDK callback.
        try {
            // The same promise is handed over. It is settled by doSignIn, by the UI-thread launch,
            // or by an SDK callback.
            tcExecutor.execute { doSignIn(promise) }
        } catch (rejected: RejectedExecutionException) {
            promise.reject("TC_ERROR", "Truecaller module is shutting down")
        }
    }

    // The blocking init + probe + launch body, run on the background executor.
    private fun doSignIn(promise: Promise) {
        Log.d(TAG, "doSignIn enter [thread=${Thread.currentThread().name}]")
        // Only one pending sign-in at a time; reject a reentrant call immediately.
        if (pendingSignIn != null) {
            Log.e(TAG, "doSignIn: rejected by busy-guard, sign-in already in progress")
            promise.reject("TC_ERROR", "A Truecaller sign-in is already in progress")
            return
        }

        // Capture the activity at init time (this is the activity TcSdk binds to).
        val activity = ctx.currentActivity
        Log.d(TAG, "doSignIn: init-time activity=${actInfo(activity)} isFragmentActivity=${activity is FragmentActivity}")
        // ensureLauncher needs a FragmentActivity for its activityResultRegistry, so any other
        // activity type is rejected here.
        if (activity == null || activity !is FragmentActivity) {
            Log.e(TAG, "doSignIn: no FragmentActivity at init -> TC_NO_ACTIVITY")
            promise.reject("TC_NO_ACTIVITY", "No current activity available for Truecaller sign-in")
            return
        }

        // Any Throwable from here up to the UI-thread hop clears the pending
        // sign-in and rejects, so the promise never strands on the worker.
        try {
            // Not-installed is reported as TC_NOT_USABLE rather than TC_ERROR.
            if (!isTruecallerAppInstalled()) {
                promise.reject("TC_NOT_USABLE", "Truecaller app is not installed")
                return
            }

            if (!ensureInitialized(activity)) {
                // Unreachable: activity is non-null and we returned above on null.
                promise.reject("TC_NO_ACTIVITY", "No current activity available for Truecaller sign-in")
                return
            }
            val usable = TcSdk.getInstance().isOAuthFlowUsable
            Log.d(TAG, "doSignIn: background isOAuthFlowUsable=$usable")
            if (!usable) {
                promise.reject("TC_NOT_USABLE", "Truecaller OAuth flow is not usable on this device")
                return
            }
            TcSdk.getInstance().setTheme(1)

            // OAuth state (anti-CSRF): cryptographically random base-32.
            val stateValue = BigInteger(130, SecureRandom()).toString(32)
            TcSdk.getInstance().setOAuthState(stateValue)
            TcSdk.getInstance().setOAuthScopes(arrayOf("openid", "profile", "phone"))

            // PKCE: only the challenge goes to the SDK; the verifier stays in
            // memory and is returned together with the authorization code.
            val codeVerifier = CodeVerifierUtil.generateRandomCodeVerifier()
            val codeChallenge = CodeVerifierUtil.getCodeChallenge(codeVerifier)
                ?: run {
                    // This return leaves doSignIn itself. Nothing is pending yet, so there is
                    // nothing to clear.
                    promise.reject("TC_ERROR", "Failed to generate Truecaller code challenge")
                    return
                }
            TcSdk.getInstance().setCodeChallenge(codeChallenge)
            Log.d(TAG, "doSignIn: PKCE/state generated codeVerifierLen=${codeVerifier.length} codeChallengePresent=true")

            // Commit the single pending sign-in, then hop only the launcher
            // registration and consent launch to the UI thread.
            pendingSignIn = promise
            pendingState = stateValue
            pendingCodeVerifier = codeVerifier
            Log.d(TAG, "doSignIn: pending state committed")

            Log.d(TAG, "doSignIn: posting to UI thread, init-time activity=${actInfo(activity)}")
            UiThreadUtil.runOnUiThread {
                Log.d(TAG, "doSignIn: on UI thread [thread=${Thread.currentThread().name}]")
                // Wrapped so a throw here rejects instead of stranding the pending sign-in.
                try {
                    val current = ctx.currentActivity
                    Log.d(TAG, "doSignIn: activity re-validation initActivity=${actInfo(activity)} current=${actInfo(current)} isFinishing=${current?.isFinishing}")
                    // Re-validate the current activity: the host can finish between
                    // init and this posted callback.
                    if (current == null || current !is FragmentActivity || current.isFinishing) {
                        Log.e(TAG, "doSignIn: re-validated activity unavailable -> TC_NO_ACTIVITY (init=${actInfo(activity)} current=${actInfo(current)})")
                        // Clearing before rejecting keeps the busy-guard free for the next
                        // sign-in.
                        clearPending()
                        promise.reject("TC_NO_ACTIVITY", "Activity unavailable for Truecaller consent")
                        return@runOnUiThread
                    }
                    val launcher = ensureLauncher(current)
                    Log.d(TAG, "doSignIn: calling getAuthorizationCode against activity=${actInfo(current)}")
                    // Launch consent against the current activity, not the init one.
                    TcSdk.getInstance().getAuthorizationCode(current, launcher)
                } catch (t: Throwable) {
                    Log.e(TAG, "doSignIn: UI-thread hop threw: ${t.localizedMessage}")
                    clearPending()
                    promise.reject("TC_ERROR", t.localizedMessage ?: "Truecaller sign-in failed", t)
                }
            }
        } catch (t: Throwable) {
            Log.e(TAG, "doSignIn: background threw: ${t.localizedMessage}")
            clearPending()
            promise.reject("TC_ERROR", t.localizedMessage ?: "Truecaller sign-in failed", t)
        }
    }

    // Bridge teardown: reject the pending sign-in, unregister the launcher,
    // clear the SDK and shut down the executor.
    override fun invalidate() {
        Log.e(TAG, "invalidate [thread=${Thread.currentThread().name}] hadPending=${pendingSignIn != null} — rejects pending & shuts down executor")
        pendingSignIn?.let { stranded ->
            clearPending()
            // Wrapped so that a failing reject cannot stop the rest of the teardown.
            runCatching { stranded.reject("TC_ERROR", "Bridge invalidated before Truecaller result") }
        }
        // The launcher reference is captured before the field is nulled below, and the unregister
        // itself is posted to the UI thread.
        authLauncher?.let { launcher -> UiThreadUtil.runOnUiThread { runCatching { launcher.unregister() } } }
        authLauncher = null
        launcherActivityRef = null
        runCatching { TcSdk.clear() }
        // This forces the next ensureInitialized() call to run TcSdk.init() again.
        initialized = false
        // After shutdown, execute() throws RejectedExecutionException: isUsable then resolves
        // false and signIn rejects. Tasks already queued still run.
        tcExecutor.shutdown()
        super.invalidate()
    }

    // Initializes TcSdk against the given activity, or reuses the existing
    // instance if it was already initialized.
    private fun ensureInitialized(activity: Activity?): Boolean {
        Log.d(TAG, "ensureInitialized enter [thread=${Thread.currentThread().name}] activity=${actInfo(activity)} initialized=$initialized")
        if (activity == null) {
            Log.e(TAG, "ensureInitialized: no activity -> false")
            return false
        }
        // Reuse needs both the flag and a live instance. If getInstance() throws, init runs again.
        // On reuse, the activity argument is only null-checked and is not rebound.
        if (initialized) {
            val existingSdk = runCatching { TcSdk.getInstance() }.getOrNull()
            if (existingSdk != null) {
                Log.d(TAG, "ensureInitialized: already initialized, reusing SDK instance")
                return true
            }
        }
        TcSdk.init(
            TcSdkOptions.Builder(activity, tcOAuthCallback)
                .consentMode(4096)
                .footerType(4)
                .sdkOptions(32)
                .build(),
        )
        // Set only after init() returns, so an init that throws leaves the flag false.
        initialized = true
        Log.d(TAG, "ensureInitialized: TcSdk.init() complete for activity=${actInfo(activity)}")
        return true
    }

    // Checks only that the Truecaller package is installed.
    private fun isTruecallerAppInstalled(): Boolean {
        val installed = runCatching {
            // getPackageInfo throws when the package is not found. runCatching turns that, or any
            // other failure, into false.
            ctx.packageManager.getPackageInfo("com.truecaller", 0)
            true
        }.getOrDefault(false)
        Log.d(TAG, "isTruecallerAppInstalled=$installed [thread=${Thread.currentThread().name}]")
        return installed
    }

    // Maps a Truecaller SDK error code to a reject code; the raw code is kept
    // in the reject's userInfo by the caller.
    private fun mapError(errorCode: Int, errorMessage: String?): Pair<String, String> {
        val message = errorMessage ?: "Truecaller sign-in failed"
        // Unlisted SDK codes fall back to TC_ERROR. The message falls back to a default when the
        // SDK gives none.
        val code = when (errorCode) {
            2 -> "TC_DENIED"
            5 -> "TC_NOT_USABLE"
            11, 14 -> "TC_DENIED"
            else -> "TC_ERROR"
        }
        return code to message
    }

    companion object {
        private const val TAG = "TruecallerAuth"
    }

    private inner class TruecallerAuthCallback : TcOAuthCallback {
        override fun onSuccess(tcOAuthData: TcOAuthData) {
            Log.d(TAG, "callback onSuccess [thread=${Thread.currentThread().name}]")
            // A callback that finds no pending promise does nothing, so a late or repeated
            // callback cannot settle the promise a second time.
            val promise = pendingSignIn ?: run {
                Log.e(TAG, "callback onSuccess: no pending promise (already cleared)")
                return
            }
            // Read these before clearPending() nulls them. After that, the state check and the
            // result have to use the locals.
            val verifier = pendingCodeVerifier
            val expectedState = pendingState
            val returnedState = tcOAuthData.state
            // Capture expectations, then drop the pending sign-in.
            clearPending()

            // Compare the state returned in the success callback. Reject unless the
            // returned state is present and equals the one sent with the request.
            if (expectedState == null || returnedState == null || expectedState != returnedState) {
                Log.e(TAG, "callback onSuccess: TC_STATE_MISMATCH")
                promise.reject("TC_STATE_MISMATCH", "Truecaller OAuth state mismatch")
                return
            }
            Log.d(TAG, "callback onSuccess: state matched, authCodePresent=${tcOAuthData.authorizationCode != null}")
            val result = Arguments.createMap().apply {
                // The code is passed through as-is; only the state is checked before resolving.
                putString("authorizationCode", tcOAuthData.authorizationCode)
                putString("codeVerifier", verifier)
            }
            promise.resolve(result)
        }

        override fun onFailure(tcOAuthError: TcOAuthError) {
            Log.e(TAG, "callback onFailure: errorCode=${tcOAuthError.errorCode} message=${tcOAuthError.errorMessage} [thread=${Thread.currentThread().name}]")
            val promise = pendingSignIn ?: run {
                Log.e(TAG, "callback onFailure: no pending promise (already cleared)")
                return
            }
            val code = tcOAuthError.errorCode
            clearPending()
            // The raw SDK error code travels in userInfo["errorCode"].
            val userInfo = Arguments.createMap().apply { putInt("errorCode", code) }
            val (rejectCode, rejectMessage) = mapError(code, tcOAuthError.errorMessage)
            // The map is passed as userInfo so JS can read the raw SDK code next to the mapped
            // reject code.
            promise.reject(rejectCode, rejectMessage, userInfo)
        }

        override fun onVerificationRequired(e: TcOAuthError?) {
            Log.e(TAG, "callback onVerificationRequired: errorCode=${e?.errorCode} message=${e?.errorMessage} [thread=${Thread.currentThread().name}]")
            // Unlike onSuccess and onFailure, this returns silently when nothing is pending.
            val promise = pendingSignIn ?: return
            clearPending()
            // The error may be null; errorCode is only added when present.
            val userInfo = Arguments.createMap().apply {
                e?.let { putInt("errorCode", it.errorCode) }
            }
            promise.reject("TC_NOT_USABLE", e?.errorMessage ?: "Truecaller verification required", userInfo)
        }
    }
}
