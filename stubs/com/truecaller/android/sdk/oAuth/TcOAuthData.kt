// Stand-in for Truecaller's sign-in SDK (a sign-in service, not served here): what a granted sign-in
// returned.
package com.truecaller.android.sdk.oAuth

class TcOAuthData(val authorizationCode: String?, val state: String?)
