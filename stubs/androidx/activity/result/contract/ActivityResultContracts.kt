// Stand-in for AndroidX's androidx.activity.result.contract.ActivityResultContracts (served only as an
// AAR), with StartActivityForResult alone.
package androidx.activity.result.contract

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult

object ActivityResultContracts {
  class StartActivityForResult : ActivityResultContract<Intent, ActivityResult>() {
    override fun createIntent(context: Context, input: Intent): Intent = input
    override fun parseResult(resultCode: Int, intent: Intent?): ActivityResult = ActivityResult(resultCode, intent)
  }
}
