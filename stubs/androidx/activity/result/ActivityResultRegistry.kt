// Stand-in for AndroidX's androidx.activity.result.ActivityResultRegistry (served only as an AAR): gives
// each registration a request code of its own, starts the contract's intent for result under it, and
// hands the result for that code back through the contract.
package androidx.activity.result

import android.app.Activity
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

class ActivityResultRegistry(private val activity: Activity) {
  private val callbacks = HashMap<Int, (Int, Intent?) -> Unit>()
  private var nextRequestCode = 0x10000

  fun <I, O> register(
    key: String,
    contract: ActivityResultContract<I, O>,
    callback: ActivityResultCallback<O>,
  ): ActivityResultLauncher<I> {
    val requestCode = nextRequestCode++
    callbacks[requestCode] = { resultCode, data -> callback.onActivityResult(contract.parseResult(resultCode, data)) }
    return object : ActivityResultLauncher<I>() {
      override fun launch(input: I) {
        activity.startActivityForResult(contract.createIntent(activity, input), requestCode)
      }

      override fun unregister() {
        callbacks.remove(requestCode)
      }
    }
  }

  /** Returns whether a registration took the result. */
  fun dispatchResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    val callback = callbacks[requestCode] ?: return false
    callback(resultCode, data)
    return true
  }
}
