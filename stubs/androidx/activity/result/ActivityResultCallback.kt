// Stand-in for AndroidX's androidx.activity.result.ActivityResultCallback (served only as an AAR):
// receives the parsed result of a launch.
package androidx.activity.result

fun interface ActivityResultCallback<O> {
  fun onActivityResult(result: O)
}
