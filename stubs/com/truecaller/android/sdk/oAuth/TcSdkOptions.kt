// Stand-in for Truecaller's sign-in SDK (a sign-in service, not served here): the options that
// TcSdk.init takes. The display settings are accepted and not used by this stand-in.
package com.truecaller.android.sdk.oAuth

import android.content.Context

class TcSdkOptions private constructor(val context: Context, val callback: TcOAuthCallback) {
  class Builder(private val context: Context, private val callback: TcOAuthCallback) {
    fun consentMode(mode: Int) = this
    fun footerType(type: Int) = this
    fun sdkOptions(options: Int) = this
    fun build() = TcSdkOptions(context, callback)
  }
}
