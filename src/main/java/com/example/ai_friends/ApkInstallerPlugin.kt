/*
 * Starts the system package installer for an APK file named by an "installApk" call on a Flutter
 * method channel. The engine callbacks hold the application context and the channel, the
 * ActivityAware callbacks hold the current activity, and installApk needs both to be non-null
 * before it does anything. The file path is turned into a content URI through FileProvider under
 * the authority "<package name>.fileprovider", and success only means the installer activity was
 * launched, not that the package was installed.
 */
package com.example.ai_friends

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File

/// Flutter 插件：APK 安装器
/// 使用 FileProvider 和 Intent 启动系统安装界面
class ApkInstallerPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {

    companion object {
        private const val CHANNEL = "com.ai_friends/apk_installer"
        private const val TAG = "ApkInstaller"
    }

    private lateinit var channel: MethodChannel
    private var activity: Activity? = null
    /**
     * Application context from the engine binding; it supplies the package name for the provider
     * authority and the argument to getUriForFile, and it is cleared on engine detach.
     */
    private var context: Context? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        context = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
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

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "installApk" -> {
                val apkPath = call.argument<String>("apkPath")
                // Null or empty paths are rejected with INVALID_PATH before the file system is
                // touched.
                if (apkPath.isNullOrEmpty()) {
                    result.error("INVALID_PATH", "APK 路径不能为空", null)
                    return
                }
                installApk(apkPath, result)
            }

            else -> result.notImplemented()
        }
    }

    /// 安装 APK
    private fun installApk(apkPath: String, result: Result) {
        // Failures in the steps below, such as getUriForFile finding no provider that covers the
        // file or startActivity finding no matching activity, are all reported as INSTALL_FAILED.
        try {
            // Copied into locals so the null checks stay valid for the rest of the method even if
            // the fields are reset meanwhile.
            val currentActivity = activity
            val currentContext = context

            if (currentActivity == null || currentContext == null) {
                result.error("NO_ACTIVITY", "Activity 或 Context 未初始化", null)
                return
            }

            val apkFile = File(apkPath)
            // Only existence is checked; a path to a directory or an unreadable file passes and
            // fails later, if at all.
            if (!apkFile.exists()) {
                result.error("FILE_NOT_FOUND", "APK 文件不存在: $apkPath", null)
                return
            }

            // 创建安装 Intent
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // setFlags replaces any existing flags, then addFlags adds the read grant so the
                // installer can open the content URI.
                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            // 使用 FileProvider 获取 URI
            val uri: Uri = FileProvider.getUriForFile(
                currentContext,
                "${currentContext.packageName}.fileprovider",
                apkFile
            )

            // This MIME type marks the data as an Android package, so the intent resolves to an
            // installer rather than a generic viewer.
            intent.setDataAndType(uri, "application/vnd.android.package-archive")

            // 启动安装 Activity
            currentActivity.startActivity(intent)

            Log.d(TAG, "APK 安装已启动: $apkPath")
            // Reports that the installer screen was started; whether the user completes the
            // installation is never reported back.
            result.success(true)

        } catch (e: Exception) {
            Log.e(TAG, "安装 APK 失败: ${e.message}", e)
            // Falls back to a fixed message when the exception has no message of its own.
            result.error("INSTALL_FAILED", e.message ?: "未知错误", null)
        }
    }
}
