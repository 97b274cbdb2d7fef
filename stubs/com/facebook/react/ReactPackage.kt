// Stand-in for React Native's com.facebook.react.ReactPackage: how the host asks a library for its
// native modules. React Native itself is the host program and does not run on a JVM.
package com.facebook.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}
