// Stand-in for React Native's ReactApplicationContext: the application context as the host hands it
// to modules, with the current activity and the activity event listeners.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import java.util.concurrent.CopyOnWriteArraySet

class ReactApplicationContext(context: Context) : ContextWrapper(context.applicationContext) {
  private val activityEventListeners = CopyOnWriteArraySet<ActivityEventListener>()

  @Volatile var currentActivity: Activity? = null
    private set

  fun addActivityEventListener(listener: ActivityEventListener) {
    activityEventListeners.add(listener)
  }

  fun removeActivityEventListener(listener: ActivityEventListener) {
    activityEventListeners.remove(listener)
  }

  /** The host calls this when its activity comes to the foreground. */
  fun onHostResume(activity: Activity) {
    currentActivity = activity
  }

  /** The host's activity hands each of its results on to every listener. */
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    for (listener in activityEventListeners) listener.onActivityResult(activity, requestCode, resultCode, data)
  }
}
