// Stand-in for Truecaller's sign-in SDK (a sign-in service, not served here): its PKCE helper. It
// makes a random code verifier and its S256 code challenge.
package com.truecaller.android.sdk.oAuth

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

object CodeVerifierUtil {
  fun generateRandomCodeVerifier(): String {
    val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
  }

  /** The base64url SHA-256 of the verifier without padding, or null where hashing fails. */
  fun getCodeChallenge(codeVerifier: String): String? = runCatching {
    val digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray(Charsets.US_ASCII))
    Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
  }.getOrNull()
}
