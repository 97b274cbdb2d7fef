// Stand-in for AndroidX's androidx.activity.result.ActivityResult (served only as an AAR): the result
// code and data that an activity returned.
package androidx.activity.result

import android.content.Intent

class ActivityResult(val resultCode: Int, val data: Intent?)
