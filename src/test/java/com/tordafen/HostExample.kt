package com.tordafen

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.RecordingPromise
import com.tordafen.payments.UpiIntentModule
import com.tordafen.truecaller.TruecallerAuthModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult

/**
 * What React Native does for the modules: an activity, the context with that activity as the current one
 * (unless [resume] is false), and the modules from the package.
 */
class Host(
  val activity: Activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get(),
  resume: Boolean = true,
) {
  val context = ReactApplicationContext(RuntimeEnvironment.getApplication()).apply { if (resume) onHostResume(activity) }
  private val modules = TordafenPackage().createNativeModules(context).associateBy { it.getName() }
  val upi = modules.getValue("TordafenUpiIntent") as UpiIntentModule
  val truecaller = modules.getValue("TruecallerAuth") as TruecallerAuthModule

  fun installTruecaller() {
    shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.truecaller" })
  }

  /** Runs the main looper, where the modules post their work, until [done] holds; five seconds at most. */
  fun idleUntil(done: () -> Boolean) {
    val end = System.nanoTime() + 5_000_000_000
    while (!done() && System.nanoTime() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
  }

  /** Waits for the activity that a module starts for result. */
  fun awaitLaunch(): IntentForResult? {
    var launch: IntentForResult? = null
    idleUntil { shadowOf(activity).nextStartedActivityForResult?.also { launch = it } != null }
    return launch
  }
}

/** Plays the host and the other apps once for each module: `mvn -B test -Dtest=HostExample`. */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  @Test
  fun run() {
    val host = Host()

    val payment = RecordingPromise()
    host.upi.launchUpiIntent(
      Arguments.createMap().apply {
        putString("intentUrl", "upi://pay?pa=merchant@bank&am=1.00&cu=INR&tn=Order42")
        putString("packageName", "com.example.upiapp")
      },
      payment,
    )
    val upiApp = host.awaitLaunch()!!
    println("UPI app ${upiApp.intent.`package`} was asked for ${upiApp.intent.data}")
    host.context.onActivityResult(
      host.activity,
      upiApp.requestCode,
      Activity.RESULT_OK,
      Intent().putExtra("response", "txnId=T42&Status=SUCCESS").putExtra("txnRef", "Order42"),
    )
    host.idleUntil { payment.settled }
    println("launchUpiIntent: $payment")

    host.installTruecaller()
    val usable = RecordingPromise()
    host.truecaller.isUsable(usable)
    host.idleUntil { usable.settled }
    println("isUsable: $usable")

    val signIn = RecordingPromise()
    host.truecaller.signIn(signIn)
    val consent = host.awaitLaunch()!!
    println("Truecaller app was asked for ${consent.intent.getStringArrayExtra("scopes")?.toList()}")
    shadowOf(host.activity).receiveResult(
      consent.intent,
      Activity.RESULT_OK,
      Intent().putExtra("authorization_code", "tc-code-1").putExtra("state", consent.intent.getStringExtra("state")),
    )
    host.idleUntil { signIn.settled }
    println("signIn: $signIn")
  }
}
