/*
 * Exposes a single "pay" method on a Flutter method channel that hands an order string to the
 * Alipay SDK's PayTask and reports the outcome back to Dart. onAttachedToEngine registers the
 * channel, the ActivityAware callbacks keep the activity field pointing at the current host
 * activity (null while detached), and onMethodCall reads that field when a payment starts.
 * Arguments are checked synchronously on the calling thread, the blocking payV2 call runs in an IO
 * coroutine, and each reply from that coroutine is sent inside withContext(Dispatchers.Main).
 */
package com.example.ai_friends

import android.app.Activity
import com.alipay.sdk.app.PayTask
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AlipayPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {

    private lateinit var channel: MethodChannel
    /**
     * Set and cleared only by the ActivityAware callbacks below; while it is null, "pay" fails
     * with NO_ACTIVITY instead of starting the SDK.
     */
    private var activity: Activity? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // Dart code must open a channel with this exact name for its calls to reach onMethodCall.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.ai_friends/alipay")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "pay" -> {
                // A missing argument and an empty string both end in INVALID_ARGS, so the later
                // checks can assume a non-empty string.
                val orderString = call.argument<String>("orderString")
                if (orderString.isNullOrEmpty()) {
                    result.error("INVALID_ARGS", "orderString 参数为空", null)
                    return
                }

                // 验证 orderString 格式：必须包含必需参数
                if (!orderString.contains("app_id=")) {
                    // These are plain substring tests: any occurrence of "app_id=" or
                    // "biz_content=" passes, even with an empty value, and nothing else in the
                    // string is parsed.
                    result.error("INVALID_ARGS", "orderString 格式错误：缺少 app_id 参数", null)
                    return
                }
                if (!orderString.contains("biz_content=")) {
                    result.error("INVALID_ARGS", "orderString 格式错误：缺少 biz_content 参数", null)
                    return
                }

                // Checked before launching so the failure is reported synchronously; the coroutine
                // reads the field again when it builds the PayTask.
                if (activity == null) {
                    result.error("NO_ACTIVITY", "Activity 不可用，无法调起支付", null)
                    return
                }

                // 记录调试信息
                android.util.Log.e("AlipayPlugin", "=== 支付宝支付调试信息 ===")
                // Only the length and a prefix are logged here; take(100) returns the whole string
                // when it is shorter than 100 characters.
                android.util.Log.e("AlipayPlugin", "orderString 长度: ${orderString.length}")
                android.util.Log.e("AlipayPlugin", "orderString 前100字符: ${orderString.take(100)}")

                // 在后台线程调用支付，避免阻塞主线程
                CoroutineScope(Dispatchers.IO).launch {
                    // A new scope is created for every call; the try covers the SDK call, the type
                    // check and the status mapping, so an exception from any of them still
                    // produces a reply.
                    try {
                        android.util.Log.e("AlipayPlugin", "开始调用支付宝SDK...")
                        android.util.Log.e("AlipayPlugin", "orderString 完整内容: $orderString")
                        // ⚠️ 关键：必须传递 orderString，不能传递空字符串
                        val payTask = PayTask(activity)
                        // payV2 blocks the current thread until the payment flow returns, which is
                        // why this runs on Dispatchers.IO rather than the main thread.
                        val payResult = payTask.payV2(orderString, true)
                        
                        android.util.Log.e("AlipayPlugin", "支付宝SDK返回类型: ${payResult.javaClass.name}")
                        android.util.Log.e("AlipayPlugin", "支付宝SDK返回: $payResult")
                        
                        // 检查 payResult 类型是否正确
                        val resultMap = when (payResult) {
                            is Map<*, *> -> payResult
                            else -> {
                                // A non-Map result is answered with ERROR on the main thread, and
                                // return@launch skips all of the parsing below.
                                android.util.Log.e("AlipayPlugin", "错误：支付结果格式不正确，期望 Map<String, String>，实际类型: ${payResult.javaClass.name}")
                                withContext(Dispatchers.Main) {
                                    result.error("ERROR", "支付结果格式异常", null)
                                }
                                return@launch
                            }
                        }
                        
                        android.util.Log.e("AlipayPlugin", "转换后的支付结果Map: $resultMap")
                        android.util.Log.e("AlipayPlugin", "支付结果Map keys: ${resultMap.keys}")
                        
                        // Only resultStatus decides the branch taken below; memo is used just to
                        // build log lines and error messages.
                        val alipayResult = PayResult(resultMap)
                        android.util.Log.e("AlipayPlugin", "解析后的支付结果:")
                        android.util.Log.e("AlipayPlugin", "resultStatus: ${alipayResult.resultStatus}")
                        android.util.Log.e("AlipayPlugin", "result: ${alipayResult.result}")
                        android.util.Log.e("AlipayPlugin", "memo: ${alipayResult.memo}")
                        
                        withContext(Dispatchers.Main) {
                            // Only "9000" resolves with success(true); "6001" gives CANCELLED,
                            // "8000" gives PENDING, and "4000", "5000", "6002" and every unlisted
                            // status give FAILED. For example, status "7000" with memo "x" ends in
                            // the default branch with the message "支付失败 (7000): x".
                            when (alipayResult.resultStatus) {
                                "9000" -> {
                                    // 支付成功
                                    android.util.Log.e("AlipayPlugin", "支付成功")
                                    result.success(true)
                                }
                                "4000" -> {
                                    // 订单支付失败
                                    android.util.Log.e("AlipayPlugin", "订单支付失败: ${alipayResult.memo}")
                                    result.error("FAILED", "订单支付失败: ${alipayResult.memo}", null)
                                }
                                "5000" -> {
                                    // 重复请求
                                    android.util.Log.e("AlipayPlugin", "重复请求: ${alipayResult.memo}")
                                    result.error("FAILED", "重复请求: ${alipayResult.memo}", null)
                                }
                                "6001" -> {
                                    // 用户取消
                                    android.util.Log.e("AlipayPlugin", "用户取消支付")
                                    result.error("CANCELLED", "用户取消支付", null)
                                }
                                "6002" -> {
                                    // 网络连接出错
                                    android.util.Log.e("AlipayPlugin", "网络连接出错: ${alipayResult.memo}")
                                    result.error("FAILED", "网络连接出错: ${alipayResult.memo}", null)
                                }
                                "8000" -> {
                                    // 支付结果确认中
                                    android.util.Log.e("AlipayPlugin", "支付结果确认中")
                                    result.error("PENDING", "支付结果确认中，请稍后查询", null)
                                }
                                else -> {
                                    // 其他错误
                                    android.util.Log.e("AlipayPlugin", "其他支付错误: ${alipayResult.resultStatus}, memo: ${alipayResult.memo}")
                                    result.error("FAILED", "支付失败 (${alipayResult.resultStatus}): ${alipayResult.memo}", null)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Exceptions from PayTask, the map handling or PayResult all land here and
                        // are reported to Dart with the ERROR code.
                        android.util.Log.e("AlipayPlugin", "支付异常: ${e.message}")
                        android.util.Log.e("AlipayPlugin", "异常堆栈:")
                        e.printStackTrace()
                        withContext(Dispatchers.Main) {
                            // e.message can be null, in which case the fixed fallback text is sent
                            // instead.
                            val errorMsg = e.message ?: "未知错误"
                            android.util.Log.e("AlipayPlugin", "返回错误给Flutter: $errorMsg")
                            result.error("ERROR", "支付异常: $errorMsg", null)
                        }
                    }
                }
            }
            else -> {
                // Any method name other than "pay" is reported to Dart as not implemented.
                result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is removed here; the activity field is cleared by the activity
        // callbacks, not by this one.
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // Between this call and the reattach below, activity is null, so a "pay" that arrives
        // during a configuration change gets NO_ACTIVITY.
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }
}
