// Stand-in for the QQ SDK, which no registry here serves. QQ login is a sign-in service and QQ is
// another app on the device, so neither is rebuilt: installed means the package com.tencent.mobileqq
// is installed; login answers as QQ does once the user approves; a share starts QQ's share screen.
package com.tencent.tauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.util.UUID

class Tencent private constructor(private val appId: String, private val context: Context) {

    fun isQQInstalled(context: Context?): Boolean = try {
        (context ?: this.context).packageManager.getPackageInfo(QQ_PACKAGE, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /** Answers onComplete on the main thread with a new openid and access_token. */
    fun login(activity: Activity, scope: String, listener: IUiListener?) {
        lastListener = listener
        val response = JSONObject()
            .put("openid", newId())
            .put("access_token", newId())
            .put("expires_in", EXPIRES_IN_SECONDS)
        Handler(Looper.getMainLooper()).post { listener?.onComplete(response) }
    }

    /** Starts QQ's share screen with the params; QQ answers later through the listener. */
    fun shareToQQ(activity: Activity, params: Bundle, listener: IUiListener) {
        lastListener = listener
        activity.startActivity(
            Intent(Intent.ACTION_SEND).setPackage(QQ_PACKAGE).putExtras(params).putExtra("appId", appId)
        )
    }

    companion object {
        private const val QQ_PACKAGE = "com.tencent.mobileqq"
        private const val EXPIRES_IN_SECONDS = 7_776_000L

        /** The last listener handed to the SDK, kept so that a test can answer as QQ would. */
        @JvmStatic
        var lastListener: IUiListener? = null

        @JvmStatic
        fun createInstance(appId: String, context: Context): Tencent = Tencent(appId, context)

        private fun newId() = UUID.randomUUID().toString().replace("-", "").uppercase()
    }
}
