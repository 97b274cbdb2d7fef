// Stand-in for Truecaller's sign-in SDK (a sign-in service, not served here). It asks the Truecaller
// app (package com.truecaller) for an authorization code and reads the app's answer back. The extras
// below are this stand-in's own protocol with that app.
package com.truecaller.android.sdk.oAuth

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.FragmentActivity

class TcSdk private constructor(private val context: Context, private val callback: TcOAuthCallback) {
  private var theme = 0
  private var state: String? = null
  private var scopes: Array<String> = emptyArray()
  private var codeChallenge: String? = null

  val isOAuthFlowUsable: Boolean
    get() = runCatching { context.packageManager.getPackageInfo(TRUECALLER_PACKAGE, 0) }.isSuccess

  fun setTheme(theme: Int) { this.theme = theme }
  fun setOAuthState(state: String) { this.state = state }
  fun setOAuthScopes(scopes: Array<String>) { this.scopes = scopes }
  fun setCodeChallenge(codeChallenge: String) { this.codeChallenge = codeChallenge }

  fun getAuthorizationCode(activity: FragmentActivity, launcher: ActivityResultLauncher<Intent>) {
    launcher.launch(
      Intent(ACTION_AUTHORIZE).setPackage(TRUECALLER_PACKAGE)
        .putExtra("theme", theme)
        .putExtra("state", state)
        .putExtra("scopes", scopes)
        .putExtra("code_challenge", codeChallenge)
        .putExtra("code_challenge_method", "S256"),
    )
  }

  /**
   * The app answers with `authorization_code` and `state` when the user consents, with
   * `verification_required` when the number must be verified first, and otherwise with `error_code`
   * and `error_message`.
   */
  fun onActivityResultObtained(activity: FragmentActivity, resultCode: Int, data: Intent?) {
    val code = data?.getStringExtra("authorization_code")
    when {
      data?.getBooleanExtra("verification_required", false) == true -> callback.onVerificationRequired(null)
      resultCode == Activity.RESULT_OK && code != null -> callback.onSuccess(TcOAuthData(code, data.getStringExtra("state")))
      else -> callback.onFailure(
        TcOAuthError(data?.getIntExtra("error_code", 0) ?: 0, data?.getStringExtra("error_message")),
      )
    }
  }

  companion object {
    private const val TRUECALLER_PACKAGE = "com.truecaller"
    private const val ACTION_AUTHORIZE = "com.truecaller.android.sdk.oAuth.AUTHORIZE"

    @Volatile private var instance: TcSdk? = null

    fun init(options: TcSdkOptions) {
      instance = TcSdk(options.context, options.callback)
    }

    fun getInstance(): TcSdk = instance ?: throw IllegalStateException("TcSdk.init has not been called")

    fun clear() {
      instance = null
    }
  }
}
