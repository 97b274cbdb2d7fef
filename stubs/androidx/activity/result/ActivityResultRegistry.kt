// Stand-in for AndroidX's androidx.activity.result.ActivityResultRegistry (served only as an AAR): gives
// each key a request code of its own, starts the contract's intent for result under it, and hands the
// result for that code back through the contract. The keys and their codes outlive a recreated activity
// through its saved state; a result for a key with no callback is kept until one is registered for it.
package androidx.activity.result

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract

class ActivityResultRegistry(private val activity: Activity) {
  private val requestCodes = HashMap<String, Int>()
  private val callbacks = HashMap<String, (ActivityResult) -> Unit>()
  private val pendingResults = HashMap<String, ActivityResult>()
  private var nextRequestCode = 0x10000

  fun <I, O> register(
    key: String,
    contract: ActivityResultContract<I, O>,
    callback: ActivityResultCallback<O>,
  ): ActivityResultLauncher<I> {
    val requestCode = requestCodes.getOrPut(key) { nextRequestCode++ }
    val deliver = { result: ActivityResult -> callback.onActivityResult(contract.parseResult(result.resultCode, result.data)) }
    callbacks[key] = deliver
    pendingResults.remove(key)?.let(deliver)
    return object : ActivityResultLauncher<I>() {
      override fun launch(input: I) {
        activity.startActivityForResult(contract.createIntent(activity, input), requestCode)
      }

      override fun unregister() {
        callbacks.remove(key)
      }
    }
  }

  /** Returns whether the request code is one of this registry's. */
  fun dispatchResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    val key = requestCodes.entries.firstOrNull { it.value == requestCode }?.key ?: return false
    val result = ActivityResult(resultCode, data)
    val callback = callbacks[key]
    if (callback != null) callback(result) else pendingResults[key] = result
    return true
  }

  fun onSaveInstanceState(outState: Bundle) {
    outState.putStringArrayList(KEYS, ArrayList(requestCodes.keys))
    outState.putIntArray(REQUEST_CODES, requestCodes.values.toIntArray())
  }

  fun onRestoreInstanceState(savedState: Bundle?) {
    val keys = savedState?.getStringArrayList(KEYS) ?: return
    keys.zip(savedState.getIntArray(REQUEST_CODES)!!.toList()).toMap(requestCodes)
    nextRequestCode = maxOf(nextRequestCode, (requestCodes.values.maxOrNull() ?: 0) + 1)
  }

  private companion object {
    const val KEYS = "androidx.activity.result.keys"
    const val REQUEST_CODES = "androidx.activity.result.requestCodes"
  }
}
