// Stand-in for Truecaller's sign-in SDK (a sign-in service, not served here): how the SDK reports the
// outcome of a sign-in.
package com.truecaller.android.sdk.oAuth

interface TcOAuthCallback {
  fun onSuccess(tcOAuthData: TcOAuthData)
  fun onFailure(tcOAuthError: TcOAuthError)
  fun onVerificationRequired(e: TcOAuthError?)
}
