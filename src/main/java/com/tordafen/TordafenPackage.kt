package com.tordafen

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.tordafen.payments.UpiIntentModule
import com.tordafen.truecaller.TruecallerAuthModule

/**
 * The library's entry point: the host asks it for the native modules.
 */
class TordafenPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(UpiIntentModule(reactContext), TruecallerAuthModule(reactContext))
}
