// Stand-in for the carrier one-click login SDK, which no registry here serves. Logging in through
// the phone carrier is a sign-in service and is not rebuilt: whether the device can is the SIM
// operator that it reports, and the auth page is the one the app's manifest declares for
// ACTION_LOGIN_AUTH. Tokens are made here; no carrier gateway is asked.
package com.mobile.auth.gatewayauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import org.json.JSONObject
import java.util.UUID

class PhoneNumberAuthHelper private constructor(private var context: Context) {
    internal var tokenListener: TokenResultListener? = null
    internal var uiConfig = AuthUIConfig()
    internal var clickListener: AuthUIControlClickListener? = null
    private var page: Activity? = null

    /** The key is checked by the carrier's gateway, which the stand-in has not. */
    fun setAuthSDKInfo(info: String) = Unit

    fun setAuthUIConfig(config: AuthUIConfig) {
        uiConfig = config
    }

    fun setUIClickListener(listener: AuthUIControlClickListener?) {
        clickListener = listener
    }

    fun checkEnvAvailable(type: Int): Boolean = simOperator().isNotEmpty()

    fun accelerateLoginPage(timeout: Int, listener: PreLoginResultListener) {
        val operator = simOperator()
        if (operator.isEmpty()) listener.onTokenFailed(operator, NO_SIM) else listener.onTokenSuccess(operator)
    }

    /** Opens the auth page; the token listener hears 600001 once it is up. */
    fun getLoginToken(context: Context?, timeout: Int) {
        val from = context ?: this.context
        if (simOperator().isEmpty()) return tokenFailed(CODE_NO_SIM, NO_SIM)
        val intent = Intent(ACTION_LOGIN_AUTH).setPackage(from.packageName)
        intent.component = intent.resolveActivity(from.packageManager)
            ?: return tokenFailed("600002", "唤起授权页失败: no activity for $ACTION_LOGIN_AUTH")
        if (from !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        from.startActivity(intent)
    }

    fun quitLoginPage() {
        page?.finish()
        page = null
    }

    internal fun onPageShown(page: Activity) {
        this.page = page
        tokenListener?.onTokenSuccess(token("600001", "auth page shown", null))
    }

    internal fun onLogin() {
        tokenListener?.onTokenSuccess(token("600000", "token issued", UUID.randomUUID().toString()))
    }

    private fun tokenFailed(code: String, msg: String) = tokenListener?.onTokenFailed(token(code, msg, null)) ?: Unit

    private fun token(code: String, msg: String, token: String?) =
        JSONObject().put("code", code).put("msg", msg).putOpt("token", token).toString()

    private fun simOperator(): String =
        (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simOperator ?: ""

    companion object {
        const val ACTION_LOGIN_AUTH = "com.mobile.auth.gatewayauth.LOGIN_AUTH"
        private const val CODE_NO_SIM = "600007"
        private const val NO_SIM = "no SIM card: the carrier cannot be reached"

        internal var instance: PhoneNumberAuthHelper? = null
            private set

        @JvmStatic
        fun getInstance(context: Context, listener: TokenResultListener?): PhoneNumberAuthHelper {
            val helper = instance ?: PhoneNumberAuthHelper(context).also { instance = it }
            helper.context = context.applicationContext
            helper.tokenListener = listener
            return helper
        }
    }
}
