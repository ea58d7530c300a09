/*
 * Bridges a Flutter MethodChannel named aliyun_phone_auth to the PhoneNumberAuthHelper one-click
 * login SDK. Dart must call initSDK first: it creates the helper and its token listener, and
 * checkEnvAvailable, accelerateLoginPage and oneClickLogin all answer SDK_NOT_INIT until then.
 * oneClickLogin does not answer right away; it parks its Result in pendingResult, and the answer
 * comes later from handleTokenResult (SDK token callbacks) or handleUIClick (login page events).
 * Whichever path ends the login answers that Result, clears the slot and closes the page. The
 * Activity field follows the Flutter activity lifecycle and gates the loading dialog, the login
 * page and browser launches.
 */
package com.example.ai_friends

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ProgressBar
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.PreLoginResultListener
import com.mobile.auth.gatewayauth.TokenResultListener
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import org.json.JSONObject

class AliyunPhoneAuthPlugin:
    FlutterPlugin,
    MethodCallHandler,
    ActivityAware {

    companion object {
        private const val TAG = "AliyunPhoneAuth"
        private const val CHANNEL = "aliyun_phone_auth"
    }

    /**
     * Assigned in onAttachedToEngine; onDetachedFromEngine reads it, so a detach before any attach
     * would throw.
     */
    private lateinit var channel: MethodChannel
    /**
     * Application context from the engine binding, read only by initSDK to obtain the helper.
     */
    private var context: Context? = null
    private var activity: Activity? = null
    /**
     * Stays null until initSDK gets past getInstance, and every SDK-backed call checks it first.
     */
    private var authHelper: PhoneNumberAuthHelper? = null
    /**
     * The Result of the oneClickLogin call still waiting for an answer. Non-null means a login is
     * in progress and blocks another one. Each handler that answers it sets it to null right
     * after, so later callbacks are dropped rather than answering the same Result twice.
     */
    private var pendingResult: Result? = null
    /**
     * Set right after the first configAuthUI call, even if that call swallowed an exception. The
     * UI config is therefore applied at most once per plugin instance.
     */
    private var uiConfigCached = false
    private var loadingDialog: AlertDialog? = null

    /**
     * Does nothing without an Activity. The isShowing check inside keeps repeated calls from
     * stacking dialogs. The padding is 16dp in pixels, for example 48 px at density 3.0. The
     * dialog cannot be cancelled, so only dismissLoading closes it.
     */
    private fun showLoading(message: String = "正在拉起运营商授权页...") {
        val act = activity ?: return
        act.runOnUiThread {
            if (loadingDialog?.isShowing == true) return@runOnUiThread
            val progressBar = ProgressBar(act)
            val padding = (16 * act.resources.displayMetrics.density).toInt()
            progressBar.setPadding(padding, padding, padding, padding)
            loadingDialog = AlertDialog.Builder(act)
                .setView(progressBar)
                .setMessage(message)
                .setCancelable(false)
                .create()
                .apply { show() }
        }
    }

    /**
     * With a null activity the runnable never runs and the dialog reference survives. This is why
     * the detach callbacks call this before clearing activity.
     */
    private fun dismissLoading() {
        activity?.runOnUiThread {
            loadingDialog?.dismiss()
            loadingDialog = null
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(this)
    }

    /**
     * The method strings must match the Dart side exactly; any other name gets notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "initSDK" -> {
                val androidSecretKey = call.argument<String>("androidSecretKey")
                initSDK(androidSecretKey, result)
            }
            "checkEnvAvailable" -> checkEnvAvailable(result)
            "oneClickLogin" -> oneClickLogin(result)
            "accelerateLoginPage" -> accelerateLoginPage(result)
            "quitAuthPage" -> quitAuthPage(result)
            else -> result.notImplemented()
        }
    }

    /**
     * A null or empty key is rejected before the SDK is touched. Success is reported as soon as
     * setAuthSDKInfo returns without throwing; the call does not wait for any verification
     * callback.
     */
    private fun initSDK(androidSecretKey: String?, result: Result) {
        if (androidSecretKey.isNullOrEmpty()) {
            result.error("INVALID_KEY", "SecretKey不能为空", null)
            return
        }

        try {
            val ctx = context ?: run {
                result.error("NO_CONTEXT", "Context未初始化", null)
                return
            }

            Log.d(TAG, "开始初始化SDK")

            // Both listener methods go to handleTokenResult. The token events that getLoginToken
            // triggers later in oneClickLogin arrive here, not in oneClickLogin itself.
            authHelper = PhoneNumberAuthHelper.getInstance(ctx, object : TokenResultListener {
                override fun onTokenSuccess(data: String?) {
                    Log.d(TAG, "TokenResultListener - 成功")
                    handleTokenResult(data, true)
                }

                override fun onTokenFailed(error: String?) {
                    Log.e(TAG, "TokenResultListener - 失败: $error")
                    handleTokenResult(error, false)
                }
            })

            authHelper?.setAuthSDKInfo(androidSecretKey)
            Log.d(TAG, "SDK初始化成功")
            result.success(mapOf("success" to true, "message" to "SDK初始化成功"))
        } catch (e: Exception) {
            Log.e(TAG, "SDK初始化失败", e)
            result.error("INIT_ERROR", "SDK初始化失败: ${e.message}", null)
        }
    }

    /**
     * The Dart side gets success true whenever the SDK call returns non-null, whatever it
     * contains; the returned value is only logged.
     */
    private fun checkEnvAvailable(result: Result) {
        if (authHelper == null) {
            result.error("SDK_NOT_INIT", "SDK未初始化，请先调用initSDK", null)
            return
        }

        try {
            Log.d(TAG, "开始检查网络环境")
            val getResult = authHelper?.checkEnvAvailable(2)
            
            if (getResult != null) {
                Log.d(TAG, "环境检查结果: $getResult")
                result.success(hashMapOf<String?, Any?>("success" to true, "message" to "环境检查完成"))
            } else {
                result.success(hashMapOf<String?, Any?>("success" to false, "message" to "环境检查返回null"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "检查环境失败", e)
            result.error("CHECK_ERROR", "检查环境失败: ${e.message}", null)
        }
    }

    /**
     * The Result is answered later from the listener. An SDK failure becomes a normal map with
     * success false and the SDK message (or a default). Only a thrown exception uses result.error.
     */
    private fun accelerateLoginPage(result: Result) {
        if (authHelper == null) {
            result.error("SDK_NOT_INIT", "SDK未初始化，请先调用initSDK", null)
            return
        }

        try {
            Log.d(TAG, "开始预取号")
            // 预取号5秒超时
            authHelper?.accelerateLoginPage(5000, object : PreLoginResultListener {
                override fun onTokenSuccess(vendor: String?) {
                    Log.d(TAG, "预取号成功: $vendor")
                    result.success(hashMapOf("success" to true, "message" to "预取号成功"))
                }

                override fun onTokenFailed(vendor: String?, error: String?) {
                    Log.w(TAG, "预取号失败: vendor=$vendor, msg=$error")
                    result.success(hashMapOf("success" to false, "message" to (error ?: "预取号失败")))
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "预取号异常", e)
            result.error("ACCELERATE_ERROR", "预取号异常: ${e.message}", null)
        }
    }

    /**
     * Checks run in order: activity, then helper, then the pending slot. The Result is stored
     * before any SDK call so that callbacks fired during getLoginToken can find it.
     */
    private fun oneClickLogin(result: Result) {
        if (activity == null) {
            result.error("NO_ACTIVITY", "Activity未初始化", null)
            return
        }

        if (authHelper == null) {
            result.error("SDK_NOT_INIT", "SDK未初始化，请先调用initSDK", null)
            return
        }

        // 避免重复拉起授权页
        if (pendingResult != null) {
            Log.d(TAG, "授权页面已在显示中，忽略重复调用")
            // A repeat call gets a success map with success false rather than an error, so Dart
            // must check the success flag. The first call's Result stays pending.
            result.success(hashMapOf("success" to false, "code" to "600002", "message" to "授权页面已在显示中"))
            return
        }

        try {
            Log.d(TAG, "开始拉起授权页面")
            // Storing the Result here takes the single login slot. From now on only
            // handleTokenResult, handleUIClick, quitAuthPage or the catch below release it.
            pendingResult = result

            // 只在首次调用时配置UI
            if (!uiConfigCached) {
                configAuthUI()
                uiConfigCached = true
            }

            // 设置UI点击监听
            authHelper?.setUIClickListener { code, _, msg ->
                Log.d(TAG, "UI点击事件: code=$code, json=$msg")
                handleUIClick(code, msg)
            }

            // 拉起授权页面
            val actName = activity?.javaClass?.simpleName
            Log.d(TAG, "准备调用 getLoginToken, activity=$actName")
            // The dialog gets an empty message, not the default text. The first callback that
            // handleTokenResult or handleUIClick processes dismisses it.
            showLoading("")
            // Nothing is answered here. The Result waits in pendingResult for the asynchronous
            // callbacks.
            authHelper?.getLoginToken(activity, 3000)
            Log.d(TAG, "getLoginToken 调用完成，等待回调...")
        } catch (e: Exception) {
            Log.e(TAG, "拉起授权页面异常", e)
            result.error("LOGIN_ERROR", "拉起授权页面失败: ${e.message}", null)
            // Releasing the slot on failure keeps the next oneClickLogin from being refused as a
            // repeat call.
            pendingResult = null
            dismissLoading()
        }
    }

    /**
     * The string paths name drawable resources that the SDK looks up. setPrivacyState(false)
     * starts the privacy checkbox unchecked. Any exception is only logged, and the SDK keeps the
     * config it already had.
     */
    private fun configAuthUI() {
        try {
            val authUIConfig = AuthUIConfig.Builder()
                .setStatusBarColor(Color.WHITE)
                .setStatusBarUIFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                .setNavHidden(true)
                .setNavReturnHidden(true)
                .setPageBackgroundPath("splash")
                .setLogoImgPath("logo")
                .setLogoWidth(104)
                .setLogoHeight(104)
                .setLogoOffsetY(120)
                .setSloganText("AI朋友圈")
                .setSloganTextColor(Color.parseColor("#222222"))
                .setSloganTextSizeDp(25)
                .setSloganOffsetY(240)
                .setNumberColor(Color.parseColor("#222222"))
                .setNumberSizeDp(32)
                .setNumFieldOffsetY(320)
                .setLogBtnText("本机号码一键登录")
                .setLogBtnTextColor(Color.WHITE)
                .setLogBtnTextSizeDp(16)
                .setLogBtnOffsetY(420)
                .setLogBtnWidth(300)
                .setLogBtnHeight(50)
                .setLogBtnBackgroundPath("login_btn_bg")
                .setAppPrivacyColor(Color.parseColor("#9DA3AC"), Color.parseColor("#FF7373"))
                .setPrivacyOffsetY(520)
                .setPrivacyTextSizeDp(13)
                .setPrivacyState(false)
                .setCheckedImgPath("check_image")
                .setUncheckedImgPath("uncheck_image")
                .setProtocolLayoutGravity(Gravity.CENTER)
                .setSwitchAccHidden(false)
                .setSwitchAccText("切换其他方式")
                .setSwitchAccTextColor(Color.parseColor("#7F8792"))
                .setSwitchAccTextSizeDp(14)
                .setSwitchOffsetY(580)
                .create()

            authHelper?.setAuthUIConfig(authUIConfig)
            Log.d(TAG, "授权页面UI配置完成")
        } catch (e: Exception) {
            Log.w(TAG, "配置UI失败，使用默认UI: ${e.message}")
        }
    }

    /**
     * 在外部浏览器打开URL链接
     * @param url 要打开的URL地址
     */
    private fun openUrlInBrowser(url: String) {
        val act = activity ?: run {
            Log.e(TAG, "Activity为空，无法打开浏览器")
            return
        }

        // Failures are only logged; nothing reaches Dart, and the login stays pending.
        try {
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // NEW_TASK lets the browser open as its own task, apart from the login page.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            
            // 检查是否有应用可以处理这个Intent
            if (intent.resolveActivity(act.packageManager) != null) {
                act.startActivity(intent)
                Log.d(TAG, "已打开浏览器: $url")
            } else {
                Log.e(TAG, "没有找到可以打开URL的应用: $url")
            }
        } catch (e: Exception) {
            Log.e(TAG, "打开浏览器失败: $url", e)
        }
    }

    /**
     * Only codes 700000 and 700001 end the login. Each answers with success false and the code,
     * clears the slot, then closes the page. Every other code only logs or opens a link, so the
     * login stays pending. An event that arrives with no pending login only hides the dialog.
     */
    private fun handleUIClick(code: String, msg: String?) {
        val callback = pendingResult ?: run {
            Log.w(TAG, "pendingResult为空，忽略UI点击")
            dismissLoading()
            return
        }

        when (code) {
            "600000" -> Log.d(TAG, "获取Token成功")
            "700000" -> {
                Log.d(TAG, "用户取消登录")
                dismissLoading()
                callback.success(hashMapOf("success" to false, "message" to hashMapOf("code" to code, "msg" to "用户取消")))
                pendingResult = null
                authHelper?.quitLoginPage()
            }
            "700001" -> {
                Log.d(TAG, "用户切换登录方式")
                dismissLoading()
                callback.success(hashMapOf("success" to false, "message" to hashMapOf("code" to code, "msg" to "用户切换登录方式")))
                pendingResult = null
                authHelper?.quitLoginPage()
            }
            "700002" -> Log.d(TAG, "用户未勾选隐私协议")
            "700003" -> Log.d(TAG, "用户点击隐私协议复选框: $msg")
            "700004" -> {
                Log.d(TAG, "用户点击隐私协议链接")
                try {
                    if (msg != null && msg.isNotEmpty()) {
                        // msg is expected to be a JSON object with url and name fields. A missing
                        // url becomes an empty string and nothing opens; malformed JSON is caught
                        // and logged.
                        val obj = JSONObject(msg)
                        val url = obj.optString("url", "")
                        val protocolName = obj.optString("name", "")
                        
                        if (url.isNotEmpty()) {
                            Log.d(TAG, "准备打开协议链接（外部浏览器）: name=$protocolName, url=$url")
                            openUrlInBrowser(url)
                        } else {
                            Log.w(TAG, "协议链接URL为空")
                        }
                    } else {
                        Log.w(TAG, "协议链接JSON为空")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "解析协议链接JSON失败", e)
                }
            }
            else -> Log.w(TAG, "未知UI事件: code=$code, msg=$msg")
        }
    }

    /**
     * The dialog is dismissed for every callback that finds a pending login, including the
     * intermediate 600001. That hides it once the page is up.
     */
    private fun handleTokenResult(data: String?, isSuccess: Boolean) {
        val callback = pendingResult ?: run {
            Log.w(TAG, "pendingResult为空，忽略Token结果")
            dismissLoading()
            return
        }

        Log.d(TAG, "handleTokenResult: isSuccess=$isSuccess")
        dismissLoading()

        // Failure path: the code and msg come from the JSON. Null data gives code "" with the
        // default message, and non-JSON text is returned as msg through the catch. In every case
        // the slot is cleared and the page closed.
        if (!isSuccess || data == null) {
            try {
                val message = if (data != null) {
                    val json = JSONObject(data)
                    hashMapOf("code" to json.optString("code", ""), "msg" to json.optString("msg", "获取Token失败"))
                } else {
                    hashMapOf("code" to "", "msg" to "获取Token失败")
                }
                callback.success(hashMapOf("success" to false, "message" to message))
            } catch (e: Exception) {
                // 失败信息无法解析时，原样返回
                callback.success(hashMapOf("success" to false, "message" to hashMapOf("code" to "", "msg" to (data ?: "获取Token失败"))))
            }
            pendingResult = null
            authHelper?.quitLoginPage()
            return
        }

        try {
            // optString turns missing keys into empty strings. For example, data with only a token
            // "abc" gives code "" and token "abc", which still counts as success below.
            val json = JSONObject(data)
            val token = json.optString("token", "")
            val code = json.optString("code", "")
            
            Log.d(TAG, "Token解析: code=$code, token=${if (token.isNotEmpty()) "已获取" else "为空"}")
            
            // 授权页已拉起，等待后续结果
            if (code == "600001") {
                Log.d(TAG, "授权页已拉起，等待用户操作...")
                // 不要调用callback.success，等待后续的Token结果
                return
            }
            
            // 唤起授权页的结果，失败时返回错误，否则忽略
            if (code == "600002") {
                // 检查是否是错误消息
                val msg = json.optString("msg", "")
                // The second check includes the first, so any msg containing 失败 fails the login.
                // This branch clears the slot but does not call quitLoginPage. Any other 600002
                // message leaves the login pending.
                if (msg.contains("唤起授权页失败") || msg.contains("失败")) {
                    Log.e(TAG, "唤起授权页失败: $msg")
                    callback.success(hashMapOf("success" to false, "message" to hashMapOf("code" to code, "msg" to msg)))
                    pendingResult = null
                    return
                }
                Log.d(TAG, "授权页已存在，忽略重复调用")
                return
            }
            
            // code为600000或token不为空时，认为获取Token成功
            if (code == "600000" || token.isNotEmpty()) {
                // 返回成功和token
                callback.success(hashMapOf("success" to true, "token" to token, "code" to code))
                pendingResult = null
                authHelper?.quitLoginPage()
            } else {
                // The raw callback string is included so Dart can inspect codes this method does
                // not handle.
                callback.success(hashMapOf("success" to false, "code" to code, "message" to "Token为空或code错误", "raw" to data))
                pendingResult = null
                authHelper?.quitLoginPage()
            }
        } catch (e: Exception) {
            Log.e(TAG, "解析Token失败", e)
            callback.success(hashMapOf("success" to false, "message" to "解析Token失败: ${e.message}", "raw" to data))
            pendingResult = null
            authHelper?.quitLoginPage()
        }
    }

    /**
     * A pending oneClickLogin is answered with success false, and clearing pendingResult makes
     * later token callbacks be ignored. Dart gets null back.
     */
    private fun quitAuthPage(result: Result) {
        try {
            // All calls are null-safe, so this succeeds even before initSDK or when no login is
            // pending.
            authHelper?.quitLoginPage()
            pendingResult?.success(hashMapOf("success" to false, "message" to hashMapOf("code" to "", "msg" to "退出授权页面")))
            pendingResult = null
            dismissLoading()
            Log.d(TAG, "退出授权页面")
            result.success(null)
        } catch (e: Exception) {
            Log.e(TAG, "退出授权页失败", e)
            result.error("QUIT_ERROR", "退出授权页失败: ${e.message}", null)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is removed. authHelper and any pending Result remain on this instance.
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The Activity is stored for showLoading, getLoginToken and openUrlInBrowser.
        activity = binding.activity
        Log.d(TAG, "Activity已附加: ${activity?.javaClass?.simpleName}")
    }

    /**
     * pendingResult is kept across the config change, so a login that started before it can still
     * be answered after the reattach.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        dismissLoading()
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        // With no Activity, oneClickLogin answers NO_ACTIVITY until a new one attaches.
        dismissLoading()
        activity = null
    }
}
