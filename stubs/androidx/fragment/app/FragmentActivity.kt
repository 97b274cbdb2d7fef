// Stand-in for AndroidX's androidx.fragment.app.FragmentActivity (served only as an AAR): an activity
// with an ActivityResultRegistry that takes the activity's results and is kept in its saved state.
package androidx.fragment.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultRegistry

open class FragmentActivity : Activity() {
  val activityResultRegistry = ActivityResultRegistry(this)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    activityResultRegistry.onRestoreInstanceState(savedInstanceState)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    activityResultRegistry.onSaveInstanceState(outState)
  }

  @Deprecated("Deprecated in Android")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (!activityResultRegistry.dispatchResult(requestCode, resultCode, data)) {
      @Suppress("DEPRECATION")
      super.onActivityResult(requestCode, resultCode, data)
    }
  }
}
