// Stand-in for React Native's bridge type NativeModule: a module that the host exposes to JS by its name.
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String
}
