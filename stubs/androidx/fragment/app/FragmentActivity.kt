// Stand-in for AndroidX's androidx.fragment.app.FragmentActivity (served only as an AAR): an activity
// with an ActivityResultRegistry that takes the activity's results.
package androidx.fragment.app

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultRegistry

open class FragmentActivity : Activity() {
  val activityResultRegistry = ActivityResultRegistry(this)

  @Deprecated("Deprecated in Android")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (!activityResultRegistry.dispatchResult(requestCode, resultCode, data)) {
      @Suppress("DEPRECATION")
      super.onActivityResult(requestCode, resultCode, data)
    }
  }
}
