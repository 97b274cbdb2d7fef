// Stand-in for AndroidX's androidx.activity.result.ActivityResultLauncher (served only as an AAR):
// starts what it was registered for.
package androidx.activity.result

abstract class ActivityResultLauncher<I> {
  abstract fun launch(input: I)
  abstract fun unregister()
}
