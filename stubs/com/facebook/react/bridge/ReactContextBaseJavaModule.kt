// Stand-in for React Native's ReactContextBaseJavaModule: the base class of a native module that
// holds its ReactApplicationContext.
package com.facebook.react.bridge

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
  /** Called by the host when the bridge is torn down. */
  open fun invalidate() {}
}
