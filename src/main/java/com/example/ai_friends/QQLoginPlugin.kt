/*
 * Connects QQ login to Flutter over com.ai_friends/qq_login. A login call needs an attached
 * activity, a shared Tencent instance created on first use, and an installed QQ client. It then
 * stores the Flutter result in a static field and starts the SDK login with a listener. The
 * listener answers that stored result once, on completion, error or cancel, and then clears both
 * static fields. The activity callbacks track the current activity, which is null while detached.
 */
package com.example.ai_friends

import android.app.Activity
import android.util.Log
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

class QQLoginPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel
    private var activity: Activity? = null
    
    companion object {
        // 腾讯开平应用APP ID
        private const val APP_ID = "YOUR_QQ_APP_ID"
        
        // 使用synchronized确保单例线程安全
        @Volatile
        private var mTencent: Tencent? = null
        
        // 使用volatile确保多线程可见性
        @Volatile
        private var loginListener: IUiListener? = null
        
        /**
         * Holds the Flutter result of the login in progress. A new login call overwrites it, and
         * each terminal listener callback answers it at most once before setting it to null.
         */
        @Volatile
        private var pendingResult: MethodChannel.Result? = null
        
        /**
         * Double-checked locking on the companion: the outer check skips the lock once the
         * instance exists, and the inner check stops two threads from both creating one. Only the
         * application context is passed to the SDK, not the activity. A creation failure is logged
         * and rethrown to the caller.
         */
        fun getTencent(activity: Activity): Tencent {
            if (mTencent == null) {
                synchronized(this) {
                    if (mTencent == null) {
                        Log.e("QQLoginPlugin", "Creating Tencent instance with APP_ID: $APP_ID")
                        try {
                            mTencent = Tencent.createInstance(
                                APP_ID,
                                activity.applicationContext
                            )
                            Log.e("QQLoginPlugin", "Tencent instance created successfully")
                        } catch (e: Exception) {
                            Log.e("QQLoginPlugin", "Failed to create Tencent instance: ${e.message}", e)
                            throw e
                        }
                    }
                }
            }
            return mTencent!!
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.ai_friends/qq_login")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "login" -> {
                Log.e("QQLoginPlugin", "login called")
                // After onDetachedFromActivityForConfigChanges and before reattachment, or after
                // onDetachedFromActivity, activity is null, so the call fails at once with
                // NO_ACTIVITY.
                val currentActivity = activity ?: run {
                    result.error("NO_ACTIVITY", "Activity未初始化", null)
                    return
                }
                
                try {
                    // 使用 getTencent 方法获取或创建实例
                    val tencent = try {
                        getTencent(currentActivity)
                    } catch (e: Exception) {
                        Log.e("QQLoginPlugin", "Failed to get Tencent instance", e)
                        result.error("INIT_ERROR", "QQ SDK初始化失败: ${e.message}", null)
                        return
                    }
                    
                    // An exception during the installation check counts as not installed, so the
                    // call ends with NOT_INSTALLED rather than EXCEPTION.
                    val isInstalled = try {
                        tencent.isQQInstalled(currentActivity)
                    } catch (e: Exception) {
                        Log.e("QQLoginPlugin", "Failed to check QQ installation", e)
                        false
                    }
                    
                    if (!isInstalled) {
                        Log.e("QQLoginPlugin", "QQ not installed")
                        result.error("NOT_INSTALLED", "QQ未安装", null)
                        return
                    }
                    
                    Log.e("QQLoginPlugin", "Starting QQ login")
                    // The result is stored before login starts, so the listener can still answer
                    // it when it fires later.
                    pendingResult = result
                    
                    // Kept in a static field so the listener stays referenced while login is in
                    // progress; each terminal callback sets it back to null.
                    loginListener = object : IUiListener {
                        override fun onComplete(response: Any?) {
                            Log.e("QQLoginPlugin", "onComplete: $response")
                            try {
                                // A null or non-JSONObject response throws here, and the catch
                                // below reports it as PARSE_ERROR.
                                val json = response as JSONObject
                                // The opt getters never throw on missing keys: an absent openid or
                                // access_token gives an empty string and an absent expires_in
                                // gives 0, so a success can carry empty values.
                                val openId = json.optString("openid")
                                val accessToken = json.optString("access_token")
                                val expiresIn = json.optLong("expires_in")
                                
                                Log.e("QQLoginPlugin", "Login success: openId=$openId")
                                
                                val resultMap = mapOf(
                                    "openId" to openId,
                                    "accessToken" to accessToken,
                                    "expiresIn" to expiresIn
                                )
                                pendingResult?.success(resultMap)
                                // 清除待处理的结果，防止重复回调
                                pendingResult = null
                                loginListener = null
                            } catch (e: Exception) {
                                Log.e("QQLoginPlugin", "Parse error: ${e.message}", e)
                                pendingResult?.error("PARSE_ERROR", "解析登录结果失败: ${e.message}", null)
                                pendingResult = null
                                loginListener = null
                            }
                        }
                        
                        override fun onError(e: UiError?) {
                            Log.e("QQLoginPlugin", "onError: ${e?.errorMessage}")
                            val errorMsg = e?.errorMessage ?: "QQ登录失败"
                            pendingResult?.error("LOGIN_ERROR", errorMsg, null)
                            // 清除待处理的结果，防止重复回调
                            pendingResult = null
                            loginListener = null
                        }
                        
                        override fun onCancel() {
                            Log.e("QQLoginPlugin", "onCancel")
                            pendingResult?.error("CANCELLED", "用户取消登录", null)
                            // 清除待处理的结果，防止重复回调
                            pendingResult = null
                            loginListener = null
                        }
                        
                        // Warnings are only logged. They neither answer nor clear the pending
                        // result, so the login stays open until a terminal callback.
                        override fun onWarning(code: Int) {
                            Log.w("QQLoginPlugin", "onWarning: $code")
                        }
                    }
                    
                    tencent.login(
                        currentActivity,
                        "all",
                        loginListener
                    )
                    
                } catch (e: Exception) {
                    // Reached when tencent.login itself throws; the Flutter call is answered with
                    // EXCEPTION and the message.
                    Log.e("QQLoginPlugin", "Exception: ${e.message}", e)
                    result.error("EXCEPTION", "QQ登录异常: ${e.message}", null)
                }
            }
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    // ActivityAware methods
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        Log.e("QQLoginPlugin", "onAttachedToActivity")
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }
}
