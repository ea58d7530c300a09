/*
 * Bridges a Flutter method channel to the Tencent QQ share SDK so Dart code can share text, web
 * links and local images. Each Dart call is dispatched to a handler that checks its arguments and
 * the current Activity. It then lazily obtains a cached Tencent instance, confirms the QQ app is
 * installed, and calls shareToQQ. If that call throws, or the SDK later reports an error through
 * its listener, the handler falls back to a plain ACTION_SEND intent aimed at the QQ package or at
 * the system chooser. The Activity and SDK instance are shared state set and cleared by the
 * Flutter plugin lifecycle callbacks, so every share needs an attached Activity.
 */
package com.example.ai_friends

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log

import androidx.core.content.FileProvider

import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File

/**
 * Plugin registered on the "com.ai_friends/qq_share" channel; it answers each call with true once
 * a share screen has been launched, or with an error code such as NO_ACTIVITY, INVALID_ARGS,
 * INIT_ERROR, NOT_INSTALLED, SEND_FAILED or EXCEPTION.
 */
class QQSharePlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    /**
     * Set by onAttachedToActivity and onReattachedToActivityForConfigChanges, and cleared by
     * either detach callback; every share handler returns NO_ACTIVITY while it is null.
     */
    private var activity: Activity? = null
    /**
     * Assigned in onAttachedToEngine; onDetachedFromEngine reads it, so the engine must attach
     * before it detaches or the lateinit access throws.
     */
    private lateinit var channel: MethodChannel

    companion object {
        private const val TAG = "QQSharePlugin"
        private const val APP_ID = "YOUR_QQ_APP_ID" // QQ AppID
    }

    // QQ SDK实例
    private var tencent: Tencent? = null

    /**
     * Creates the channel on the engine's messenger and routes its calls to onMethodCall; the
     * channel name must match the one used on the Dart side.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(
            flutterPluginBinding.binaryMessenger,
            "com.ai_friends/qq_share"
        )
        channel.setMethodCallHandler(this)
    }

    /**
     * Dispatches by method name; each handler answers the result itself, and unknown names get
     * notImplemented so the Dart future does not hang.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "shareText" -> {
                shareText(call, result)
            }
            "shareWebpage" -> {
                shareWebpage(call, result)
            }
            "shareImage" -> {
                shareImage(call, result)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * 获取Tencent实例
     */
    private fun getTencentInstance(): Tencent? {
        // Creates the SDK instance once and reuses it until a detach callback clears it; the early
        // return inside try exits the whole function with null.
        return try {
            if (activity == null) {
                Log.e(TAG, "Activity未初始化，无法创建Tencent实例")
                return null
            }
            
            if (tencent == null) {
                // Built from the application context rather than the Activity, so the cached
                // instance does not hold on to an Activity that may be replaced.
                tencent = Tencent.createInstance(APP_ID, activity!!.applicationContext)
                Log.d(TAG, "创建Tencent实例成功")
            }
            tencent
        } catch (e: Exception) {
            // Any exception from SDK creation is turned into null, which callers report as
            // INIT_ERROR.
            Log.e(TAG, "创建Tencent实例失败: ${e.message}", e)
            null
        }
    }

    /**
     * 检查QQ是否已安装
     */
    private fun checkQQInstalled(tencent: Tencent): Boolean {
        // Callers only reach this after their own null check on activity; an exception from the
        // SDK is logged and treated as not installed, so it surfaces as NOT_INSTALLED.
        return try {
            // 使用Tencent类的isQQInstalled方法检查
            tencent.isQQInstalled(activity)
        } catch (e: Exception) {
            Log.e(TAG, "检查QQ安装状态失败: ${e.message}", e)
            false
        }
    }

    /**
     * 分享文本到QQ（通过QQ SDK）
     */
    private fun shareText(call: MethodCall, result: MethodChannel.Result) {
        // Checks run in a fixed order: Activity, text argument, SDK instance, QQ installed. The
        // first failure answers the result and stops.
        try {
            if (activity == null) {
                result.error("NO_ACTIVITY", "Activity未初始化", null)
                return
            }

            // A missing key and an empty string are both rejected by the check below.
            val text = call.argument<String>("text")
            Log.d(TAG, "分享文本 - text: $text")
            
            if (text.isNullOrEmpty()) {
                result.error("INVALID_ARGS", "文本内容不能为空", null)
                return
            }

            // 获取Tencent实例，检查QQ SDK是否可用
            val tencentInstance = getTencentInstance()
            if (tencentInstance == null) {
                result.error("INIT_ERROR", "QQ SDK初始化失败", null)
                return
            }
            
            // 检查QQ是否已安装
            val qqInstalled = checkQQInstalled(tencentInstance)
            if (!qqInstalled) {
                result.error("NOT_INSTALLED", "请先安装QQ", null)
                return
            }

            // 优先使用QQ SDK直接调用，如果失败再降级到Intent分享
            try {
                // 使用QQ SDK分享文本
            val params = Bundle().apply {
                // The same text is sent as both title and summary; no target URL is given for this
                // share.
                putInt("req_type", 1)
                putString("title", text)
                putString("summary", text)
            }

            // shareToQQ only launches the share flow; the listener fires later, after
            // result.success has already been sent below.
            tencentInstance.shareToQQ(activity!!, params, object : IUiListener {
                override fun onComplete(response: Any?) {
                    Log.d(TAG, "QQ文本分享成功")
                }

                // This fallback runs after the Dart side has been answered, so an exception
                // rethrown by shareTextViaIntent here cannot be reported back through result.
                override fun onError(e: UiError?) {
                        Log.e(TAG, "QQ SDK分享文本失败: ${e?.errorMessage}，尝试使用Intent分享")
                        // SDK调用失败，尝试使用Intent分享作为降级方案
                        shareTextViaIntent(text)
                }

                override fun onCancel() {
                    Log.d(TAG, "用户取消QQ文本分享")
                }

                    override fun onWarning(code: Int) {
                        Log.w(TAG, "QQ文本分享警告: $code")
                    }
                })

                // Reached only when shareToQQ returned without throwing, so true means the share
                // screen was launched, not that the user finished sharing.
                Log.d(TAG, "成功调起QQ文本分享界面")
                result.success(true)
            } catch (e: Exception) {
                // QQ SDK调用失败，尝试使用Intent分享作为备选方案
                Log.e(TAG, "调起QQ SDK分享文本失败: ${e.message}，尝试使用Intent分享", e)
                
                // Synchronous failure of the SDK call gets one retry through the intent path; only
                // if that also throws is SEND_FAILED returned.
                try {
                    shareTextViaIntent(text)
                    result.success(true)
                } catch (intentError: Exception) {
                    Log.e(TAG, "Intent分享文本也失败: ${intentError.message}", intentError)
                    result.error("SEND_FAILED", "无法调起QQ分享: ${intentError.message}", null)
                }
            }
        } catch (e: Exception) {
            // Outer catch covers anything thrown before the SDK call, so the Dart future is always
            // answered.
            Log.e(TAG, "分享文本异常: ${e.message}", e)
            result.error("EXCEPTION", "分享失败: ${e.message}", null)
        }
    }

    /**
     * 分享网页/链接到QQ
     */
    private fun shareWebpage(call: MethodCall, result: MethodChannel.Result) {
        // Same check order as shareText, with an extra URL scheme check before the SDK is touched.
        try {
            if (activity == null) {
                result.error("NO_ACTIVITY", "Activity未初始化", null)
                return
            }

            val url = call.argument<String>("url")
            // Absent title and description become empty strings, which shareWebpageViaIntent uses
            // to decide whether to send the bare URL.
            val title = call.argument<String>("title") ?: ""
            val description = call.argument<String>("description") ?: ""
            val thumbImagePath = call.argument<String>("thumbImagePath")
            
            Log.d(TAG, "分享网页 - url: $url, title: $title")

            // 验证URL是否存在
            if (url.isNullOrEmpty()) {
                // A null or empty URL stops here with INVALID_ARGS.
                result.error("INVALID_ARGS", "URL不能为空", null)
                return
            }

            // 验证URL格式
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                result.error("INVALID_URL", "URL格式不正确，必须以http://或https://开头", null)
                return
            }

            // 获取Tencent实例，检查QQ SDK是否可用
            val tencentInstance = getTencentInstance()
            if (tencentInstance == null) {
                result.error("INIT_ERROR", "QQ SDK初始化失败", null)
                return
            }
            
            // 检查QQ是否已安装
            val qqInstalled = checkQQInstalled(tencentInstance)
            if (!qqInstalled) {
                result.error("NOT_INSTALLED", "请先安装QQ", null)
                return
            }

            // 优先使用QQ SDK直接调用，如果失败再降级到Intent分享
            try {
                // 使用QQ SDK分享网页
            val params = Bundle().apply {
                // Uses the same req_type value as shareText, with targetUrl added for the link.
                putInt("req_type", 1)
                putString("title", title)
                putString("summary", description)
                putString("targetUrl", url)
                
                // 如果有缩略图，设置缩略图
                if (!thumbImagePath.isNullOrEmpty()) {
                    // The thumbnail is optional: a path that does not exist or cannot be read is
                    // logged and skipped, and the share goes ahead without imageUrl.
                    val thumbFile = File(thumbImagePath)
                    if (thumbFile.exists() && thumbFile.canRead()) {
                        putString("imageUrl", thumbImagePath)
                        Log.d(TAG, "设置缩略图: $thumbImagePath")
                    } else {
                        Log.w(TAG, "缩略图文件不存在或不可读: $thumbImagePath")
                    }
                }
            }

            // As in shareText, the listener can fire after result.success, and its fallback cannot
            // report back to Dart.
            tencentInstance.shareToQQ(activity!!, params, object : IUiListener {
                override fun onComplete(response: Any?) {
                    Log.d(TAG, "QQ网页分享成功")
                }

                // Falls back to a plain-text share of title, description and URL.
                override fun onError(e: UiError?) {
                        Log.e(TAG, "QQ SDK分享网页失败: ${e?.errorMessage}，尝试使用Intent分享")
                        // SDK调用失败，尝试使用Intent分享作为降级方案
                        shareWebpageViaIntent(url, title, description)
                }

                override fun onCancel() {
                    Log.d(TAG, "用户取消QQ网页分享")
                }

                    override fun onWarning(code: Int) {
                        Log.w(TAG, "QQ网页分享警告: $code")
                    }
                })

                // True here means the SDK share screen was launched.
                Log.d(TAG, "成功调起QQ网页分享界面")
                result.success(true)
            } catch (e: Exception) {
                // QQ SDK调用失败，尝试使用Intent分享作为备选方案
                Log.e(TAG, "调起QQ SDK分享网页失败: ${e.message}，尝试使用Intent分享", e)
                
                // Intent retry after a synchronous SDK failure; SEND_FAILED is returned only if
                // this also throws.
                try {
                    shareWebpageViaIntent(url, title, description)
                    result.success(true)
                } catch (intentError: Exception) {
                    Log.e(TAG, "Intent分享网页也失败: ${intentError.message}", intentError)
                    result.error("SEND_FAILED", "无法调起QQ分享: ${intentError.message}", null)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "分享网页异常: ${e.message}", e)
            result.error("EXCEPTION", "分享失败: ${e.message}", null)
        }
    }

    /**
     * 通过Intent分享文本到QQ
     */
    private fun shareTextViaIntent(text: String) {
        // Builds two equivalent ACTION_SEND intents: one limited to the QQ package and one open to
        // any app. Only one of them is launched.
        try {
            // 使用标准分享Intent，让系统选择合适的应用
            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }
            
            // 创建QQ专用Intent
            val qqIntent = Intent(Intent.ACTION_SEND).apply {
                // Restricting the package makes resolveActivity below report whether the QQ app
                // can handle a text/plain send.
                setPackage("com.tencent.mobileqq")
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }
            
            // 尝试调用QQ分享
            val chooserIntent = if (qqIntent.resolveActivity(activity!!.packageManager) != null) {
                // If QQ resolves, the chooser wraps the QQ-only intent; otherwise the user picks
                // any app that accepts plain text.
                Intent.createChooser(qqIntent, "分享到QQ")
            } else {
                // 如果QQ不可用，使用通用分享
                Intent.createChooser(sendIntent, "分享文本")
            }
            
            activity!!.startActivity(chooserIntent)
            Log.d(TAG, "Intent分享文本成功")
        } catch (e: Exception) {
            Log.e(TAG, "Intent分享文本失败: ${e.message}", e)
            // Rethrown so the synchronous caller can turn it into SEND_FAILED; from the SDK
            // listener it propagates out of the callback instead.
            throw e
        }
    }

    /**
     * 通过Intent分享网页到QQ
     */
    private fun shareWebpageViaIntent(url: String, title: String, description: String) {
        try {
            val shareText = if (title.isNotEmpty() || description.isNotEmpty()) {
                "$title\n$description\n$url"
            } else {
                url
            }
            
            // 使用标准分享Intent，让系统选择合适的应用
            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, shareText)
            }
            
            // 创建QQ专用Intent
            val qqIntent = Intent(Intent.ACTION_SEND).apply {
                // Same QQ-first and general-fallback choice as shareTextViaIntent, applied to the
                // composed link text.
                setPackage("com.tencent.mobileqq")
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, shareText)
            }
            
            // 尝试调用QQ分享
            val chooserIntent = if (qqIntent.resolveActivity(activity!!.packageManager) != null) {
                // The QQ-specific chooser is used whenever the QQ package resolves for this
                // intent.
                Intent.createChooser(qqIntent, "分享到QQ")
            } else {
                // 如果QQ不可用，使用通用分享
                Intent.createChooser(sendIntent, "分享网页")
            }
            
            activity!!.startActivity(chooserIntent)
            Log.d(TAG, "Intent分享网页成功")
        } catch (e: Exception) {
            Log.e(TAG, "Intent分享网页失败: ${e.message}", e)
            // Rethrown for the caller to report, as in shareTextViaIntent.
            throw e
        }
    }

    /**
     * 分享图片到QQ
     */
    private fun shareImage(call: MethodCall, result: MethodChannel.Result) {
        // Validates the path, may copy the image into public storage, runs the SDK and install
        // checks, re-checks the file it will send, then shares. The storage step runs before the
        // SDK and install checks.
        try {
            if (activity == null) {
                result.error("NO_ACTIVITY", "Activity未初始化", null)
                return
            }

            val imagePath = call.argument<String>("imagePath")
            // Defaults replace a missing title or description. shareUrl is read and logged nowhere
            // else in this method.
            val title = call.argument<String>("title") ?: "AI朋友圈作品"
            val description = call.argument<String>("description") ?: "快来查看这个精彩的作品！"
            val shareUrl = call.argument<String>("shareUrl")
            
            Log.d(TAG, "分享图片 - path: $imagePath, title: $title")
            
            if (imagePath.isNullOrEmpty()) {
                // A null or empty path is rejected before any file access.
                result.error("INVALID_ARGS", "图片路径不能为空", null)
                return
            }

            // 处理文件路径
            var finalImagePath: String = imagePath
            // finalImagePath starts as the caller's path and is only replaced when a copy into
            // public storage succeeds.
            val imageFile = File(finalImagePath)
            // Missing and unreadable files get different error codes so the Dart side can tell
            // them apart.
            if (!imageFile.exists()) {
                result.error("FILE_NOT_FOUND", "图片文件不存在", null)
                return
            }

            // 检查文件可读性和权限
            if (!imageFile.canRead()) {
                Log.e(TAG, "文件不可读: $finalImagePath")
                result.error("FILE_NOT_READABLE", "图片文件不可读，请检查存储权限", null)
                return
            }

            // 检查文件是否在公共目录或Android 10+需要MediaStore
            try {
                // Whether a file counts as public is decided by substring match on its absolute
                // path. For example, "/storage/emulated/0/Pictures/a.jpg" contains the Pictures
                // directory and is used as is.
                val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath
                val dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).absolutePath
                
                // 判断文件是否在公共目录（Pictures或DCIM）
                val isInPublicDir = finalImagePath.contains(picturesDir) ||
                                   finalImagePath.contains(dcimDir)
                
                // Three cases follow: a public path is kept; a path containing "/cache/",
                // "/files/" or "/data/" is copied out; any other path is passed on unchanged.
                if (isInPublicDir) {
                    // 文件已在公共目录，可以直接使用
                    Log.d(TAG, "文件已在公共目录: $finalImagePath")
                } else if (finalImagePath.contains("/cache/") || finalImagePath.contains("/files/") || finalImagePath.contains("/data/")) {
                    // 文件在应用私有目录，需要保存到公共目录以便QQ访问
                    // Android 10+ (API 29+) 需要使用MediaStore
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // 使用MediaStore API保存文件
                        try {
                            // On API 29 and later the copy goes through MediaStore into
                            // Pictures/QQShare, named with the current millisecond time, e.g.
                            // "qq_share_1700000000000.jpg". It is always labelled image/jpeg
                            // whatever the source format.
                            val contentValues = ContentValues().apply {
                                put(MediaStore.MediaColumns.DISPLAY_NAME, "qq_share_${System.currentTimeMillis()}.jpg")
                                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/QQShare")
                            }
                            
                            // insert can return null; in that case nothing is copied, only an
                            // error is logged, and the original path is kept.
                            val uri = activity!!.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                            if (uri != null) {
                                // Streams the source bytes into the new MediaStore entry; both
                                // streams are closed by use even if the copy throws.
                                activity!!.contentResolver.openOutputStream(uri)?.use { outputStream ->
                                    imageFile.inputStream().use { inputStream ->
                                        inputStream.copyTo(outputStream)
                                    }
                                }
                                
                                // 尝试从MediaStore获取文件路径
                                try {
                                    // Asks MediaStore for the file-system path of the new entry,
                                    // because the SDK share below takes a local path rather than a
                                    // content Uri.
                                    val cursor = activity!!.contentResolver.query(
                                        uri,
                                        arrayOf(MediaStore.Images.Media.DATA),
                                        null,
                                        null,
                                        null
                                    )
                                    cursor?.use {
                                        if (it.moveToFirst()) {
                                            val columnIndex = it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                                            val filePathFromMediaStore = it.getString(columnIndex)
                                            // The returned path is adopted only if it is non-null
                                            // and the file exists; otherwise finalImagePath still
                                            // equals imagePath.
                                            if (filePathFromMediaStore != null && File(filePathFromMediaStore).exists()) {
                                                finalImagePath = filePathFromMediaStore
                                            }
                                        }
                                    }
                                } catch (e: Exception) {
                                    Log.w(TAG, "无法从MediaStore获取文件路径: ${e.message}")
                                }
                                
                                // 验证MediaStore返回的路径
                                val mediaStoreFile = File(finalImagePath)
                                // The comparison with imagePath shows whether the lookup above
                                // replaced the path, i.e. whether the MediaStore copy can be used
                                // by path.
                                if (finalImagePath != imagePath && mediaStoreFile.exists() && mediaStoreFile.canRead()) {
                                    Log.d(TAG, "文件已通过MediaStore保存: $finalImagePath")
                                } else {
                                    // When the path could not be recovered, a second copy is
                                    // written directly into Pictures/QQShare; the MediaStore entry
                                    // inserted above is left in place.
                                    Log.w(TAG, "MediaStore路径无效，尝试使用传统方式")
                                    // 如果MediaStore方式失败，尝试传统方式
                                    try {
                                        // mkdirs is only attempted when the folder is missing, and
                                        // its return value is not checked; a failure shows up as
                                        // an exception from copyTo.
                                        val publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                                        val shareDir = File(publicDir, "QQShare")
                                        if (!shareDir.exists()) {
                                            shareDir.mkdirs()
                                        }
                                        val fileName = "qq_share_${System.currentTimeMillis()}.jpg"
                                        val destFile = File(shareDir, fileName)
                                        // overwrite = true lets a file with the same
                                        // millisecond-based name be replaced; setReadable(true,
                                        // false) opens read access to all users, not only the
                                        // owner.
                                        imageFile.copyTo(destFile, overwrite = true)
                                        destFile.setReadable(true, false)
                                        finalImagePath = destFile.absolutePath
                                        Log.d(TAG, "文件已保存到公共目录: $finalImagePath")
                                    } catch (e: Exception) {
                                        Log.e(TAG, "保存到公共目录失败: ${e.message}", e)
                                    }
                                }
                            } else {
                                Log.e(TAG, "无法通过MediaStore保存文件")
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "通过MediaStore保存文件失败: ${e.message}", e)
                        }
                    } else {
                        // Android 9及以下，使用传统方式
                        try {
                            // On API 28 and lower the copy goes straight into the Pictures root,
                            // without the QQShare subfolder used on newer versions.
                            val publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                            if (!publicDir.exists()) {
                                publicDir.mkdirs()
                            }
                            // Same millisecond naming as the other branches; on success the copy
                            // becomes the path passed to the SDK.
                            val fileName = "qq_share_${System.currentTimeMillis()}.jpg"
                            val destFile = File(publicDir, fileName)
                            // Copy failures are only logged; the method carries on with the
                            // original private path.
                            imageFile.copyTo(destFile, overwrite = true)
                            destFile.setReadable(true, false)
                            finalImagePath = destFile.absolutePath
                            Log.d(TAG, "文件已复制到公共存储: $finalImagePath")
                        } catch (e: Exception) {
                            Log.e(TAG, "复制文件到公共存储失败: ${e.message}", e)
                        }
                    }
                }
            } catch (e: Exception) {
                // Any failure while choosing or copying the path is logged and the original path
                // is kept, so the share still runs and relies on the final check.
                Log.e(TAG, "处理文件路径失败: ${e.message}", e)
            }

            // 获取Tencent实例，检查QQ SDK是否可用
            val tencentInstance = getTencentInstance()
            // The SDK and install checks happen after any copy, so a copy may already sit in
            // public storage when these checks fail.
            if (tencentInstance == null) {
                result.error("INIT_ERROR", "QQ SDK初始化失败", null)
                return
            }
            
            // 检查QQ是否已安装
            val qqInstalled = checkQQInstalled(tencentInstance)
            if (!qqInstalled) {
                result.error("NOT_INSTALLED", "请先安装QQ", null)
                return
            }

            // 确保文件路径有效且可读
            val finalFile = File(finalImagePath)
            // Re-checks whichever path was finally chosen, whether the original or a copy, before
            // handing it to the SDK.
            if (!finalFile.exists() || !finalFile.canRead()) {
                Log.e(TAG, "最终文件路径无效或不可读: $finalImagePath")
                result.error("FILE_NOT_READABLE", "图片文件不可读，请检查存储权限", null)
                return
            }

            // Logs size and access flags of the exact file sent, for diagnosing shares that open
            // but show no image.
            Log.d(TAG, "准备分享图片 - path: $finalImagePath, title: $title, fileSize: ${finalFile.length()} bytes, exists: ${finalFile.exists()}, canRead: ${finalFile.canRead()}")

            // 优先使用QQ SDK直接调用，如果失败再降级到Intent分享
            try {
                // 使用QQ SDK分享图片
                val params = Bundle().apply {
                    // Image shares use a different req_type from the text and link shares and pass
                    // the local path under imageLocalUrl.
                    putInt("req_type", 5)
                    putString("imageLocalUrl", finalImagePath)
                    putString("title", title)
                    putString("summary", description)
                }

                // The listener keeps finalImagePath, so an SDK error later falls back to the
                // intent share with the same file.
                tencentInstance.shareToQQ(activity!!, params, object : IUiListener {
                    override fun onComplete(response: Any?) {
                        Log.d(TAG, "QQ图片分享成功")
                    }

                    // Runs after result.success; if the fallback throws, for example because
                    // FileProvider rejects the path, the error cannot reach Dart.
                    override fun onError(e: UiError?) {
                        Log.e(TAG, "QQ SDK分享失败: ${e?.errorMessage}，尝试使用Intent分享")
                        // SDK调用失败，尝试使用Intent分享作为降级方案
                        shareImageViaIntent(finalImagePath, title, description)
                    }

                    override fun onCancel() {
                        Log.d(TAG, "用户取消QQ图片分享")
                    }

                    override fun onWarning(code: Int) {
                        Log.w(TAG, "QQ图片分享警告: $code")
                    }
                })

                // True means the SDK share screen was launched; the outcome arrives later only in
                // the listener's logs.
                Log.d(TAG, "成功调起QQ图片分享界面")
                result.success(true)
            } catch (e: Exception) {
                // QQ SDK调用失败，尝试使用Intent分享作为备选方案
                Log.e(TAG, "调起QQ SDK分享失败: ${e.message}，尝试使用Intent分享", e)
                
                // Intent retry after a synchronous SDK failure; SEND_FAILED carries the intent
                // error's message.
                try {
                    shareImageViaIntent(finalImagePath, title, description)
                    result.success(true)
                } catch (intentError: Exception) {
                    Log.e(TAG, "Intent分享也失败: ${intentError.message}", intentError)
                    result.error("SEND_FAILED", "无法调起QQ分享: ${intentError.message}", null)
                }
            }
        } catch (e: Exception) {
            // Catches anything not handled above so every call path answers the result exactly
            // once.
            Log.e(TAG, "分享图片异常: ${e.message}", e)
            result.error("EXCEPTION", "分享失败: ${e.message}", null)
        }
    }

    /**
     * 获取文件的Uri（用于Intent分享）
     */
    private fun getImageUri(file: File): Uri {
        // Builds a content Uri for the file under the "<packageName>.fileprovider" authority;
        // FileProvider throws IllegalArgumentException if the file is outside the roots configured
        // for that authority.
        return FileProvider.getUriForFile(
            activity!!,
            "${activity!!.packageName}.fileprovider",
            file
            )!!
    }

    /**
     * Stops routing channel calls and drops the cached SDK instance; the Activity reference is
     * left to the Activity callbacks.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Log.d(TAG, "onDetachedFromEngine: 开始释放QQ分享插件资源")
        channel.setMethodCallHandler(null)
        tencent = null
        Log.d(TAG, "onDetachedFromEngine: QQ分享插件资源已释放")
    }

    /**
     * Stores the host Activity that shares are launched from and that the install check uses.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * During a configuration change the Activity is cleared but the SDK instance is kept, so calls
     * arriving in between get NO_ACTIVITY.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        Log.d(TAG, "onDetachedFromActivityForConfigChanges: 配置变更，临时释放Activity引用")
        activity = null
    }

    /**
     * Restores the new Activity after the configuration change; the cached SDK instance is reused.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        Log.d(TAG, "onReattachedToActivityForConfigChanges: 配置变更完成，重新绑定Activity")
        activity = binding.activity
    }

    /**
     * Clears the SDK instance as well as the Activity, so the next share after reattaching creates
     * a fresh instance.
     */
    override fun onDetachedFromActivity() {
        Log.d(TAG, "onDetachedFromActivity: 开始释放Activity相关资源")
        activity = null
        tencent = null
        Log.d(TAG, "onDetachedFromActivity: Activity相关资源已释放")
    }

    /**
     * 通过Intent分享图片到QQ（作为备选方案）
     */
    private fun shareImageViaIntent(imagePath: String, title: String, description: String) {
        // A missing file is only logged and the method returns normally, so a caller that reports
        // success still does so.
        try {
            // Checks existence again because this can run later from the SDK listener, when the
            // file may have gone.
            val imageFile = File(imagePath)
            if (!imageFile.exists()) {
                Log.e(TAG, "Intent分享：文件不存在: $imagePath")
                return
            }

            // 使用FileProvider获取Uri
            val imageUri = FileProvider.getUriForFile(
                activity!!,
                "${activity!!.packageName}.fileprovider",
                imageFile
            )

            // 创建分享Intent
            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                // Sends the image as a content Uri with a read grant, since a raw file path cannot
                // be read by another app on newer Android versions; title and description go along
                // as "title\ndescription".
                type = "image/*"
                putExtra(Intent.EXTRA_STREAM, imageUri)
                putExtra(Intent.EXTRA_TEXT, "$title\n$description")
                // 授予读取权限
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            // 创建QQ专用Intent
            val qqIntent = Intent(Intent.ACTION_SEND).apply {
                // Same QQ-first choice as the text helpers; the chooser wraps the QQ-only intent
                // whenever the QQ package resolves for an image send.
                setPackage("com.tencent.mobileqq")
                type = "image/*"
                putExtra(Intent.EXTRA_STREAM, imageUri)
                putExtra(Intent.EXTRA_TEXT, "$title\n$description")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            // 优先尝试QQ，如果不可用则使用通用分享
            val chooserIntent = if (qqIntent.resolveActivity(activity!!.packageManager) != null) {
                Intent.createChooser(qqIntent, "分享到QQ")
            } else {
                // 如果QQ不可用，使用通用分享
                Intent.createChooser(sendIntent, "分享图片")
            }
            
            activity!!.startActivity(chooserIntent)
            Log.d(TAG, "Intent分享成功")
        } catch (e: Exception) {
            Log.e(TAG, "Intent分享失败: ${e.message}", e)
            // Rethrown so the synchronous caller in shareImage can report SEND_FAILED.
            throw e
        }
    }
}
