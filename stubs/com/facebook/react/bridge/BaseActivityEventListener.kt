// Stand-in for React Native's BaseActivityEventListener: an ActivityEventListener that ignores
// every event it does not override.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Intent

open class BaseActivityEventListener : ActivityEventListener {
  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
  override fun onNewIntent(intent: Intent) {}
}
