// Stand-in for Truecaller's sign-in SDK (a sign-in service, not served here): why a sign-in failed.
package com.truecaller.android.sdk.oAuth

class TcOAuthError(val errorCode: Int, val errorMessage: String?)
