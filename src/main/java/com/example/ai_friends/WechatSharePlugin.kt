/*
 * Bridges a Flutter method channel to the WeChat open SDK so Dart code can share a local image or
 * a web page link to a chat session or the timeline. onAttachedToEngine registers the handler, the
 * activity-aware callbacks keep the current Activity and create and register the IWXAPI client,
 * and onMethodCall dispatches each call to shareImage or shareWebpage. Both share methods validate
 * the Activity, the client and whether the app is installed, build a WXMediaMessage with a 150x150
 * thumbnail, send a SendMessageToWX.Req and answer the Flutter Result with success(true) or an
 * error code. Image sharing also chooses a path-based or byte-based payload by Android version,
 * shrinks large images through compressImage, and on Android 12+ falls back to an ACTION_SEND
 * intent when the SDK send fails.
 */
package com.example.ai_friends

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.content.FileProvider

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.io.ByteArrayOutputStream
import java.io.File

/**
 * 微信分享插件
 * 支持分享图片、网页到微信好友或朋友圈
 */
class WechatSharePlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    /**
     * Assigned in onAttachedToEngine; onDetachedFromEngine reads it, so that callback must not run
     * before the engine attach.
     */
    private lateinit var channel: MethodChannel
    /**
     * Follows the activity lifecycle: set on attach and reattach, cleared on every detach; both
     * share methods fail with NO_ACTIVITY while it is null.
     */
    private var activity: Activity? = null
    /**
     * Created with the Activity as context and kept when the activity detaches; the share methods
     * create it lazily if onAttachedToActivity never ran.
     */
    private var api: IWXAPI? = null

    companion object {
        private const val TAG = "WechatSharePlugin"
        // 微信AppID
        const val APP_ID = "YOUR_WECHAT_APP_ID"
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The Dart side must open a MethodChannel with this exact name, or its calls never reach
        // onMethodCall.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.ai_friends/wechat_share")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // shareText and shareMiniProgram answer with a NOT_IMPLEMENTED error code, which Dart
        // receives as a PlatformException, while unknown names use notImplemented(), which Dart
        // sees as a missing-plugin failure.
        when (call.method) {
            "shareImage" -> shareImage(call, result)
            "shareText" -> {
                // 暂不支持文本
                result.error("NOT_IMPLEMENTED", "微信分享功能待实现", null)
            }
            "shareWebpage" -> shareWebpage(call, result)
            "shareMiniProgram" -> {
                // 暂不支持小程序
                result.error("NOT_IMPLEMENTED", "微信分享功能待实现", null)
            }
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Unregisters the handler so calls arriving after detachment are no longer dispatched to
        // this instance.
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        // 初始化微信API
        activity?.let {
            // The client is registered with the same APP_ID it was created with; the share methods
            // repeat this pair when api is still null.
            api = WXAPIFactory.createWXAPI(it, APP_ID, false)
            api?.registerApp(APP_ID) // 注册应用ID到微信
            Log.d(TAG, "微信API已初始化")
        }
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // Only the Activity reference is dropped; api stays, so a reattach reuses the client
        // created earlier.
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // A reattach after a configuration change restores the Activity but does not recreate api.
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    /**
     * 分享图片
     */
    private fun shareImage(call: MethodCall, result: Result) {
        try {
            // This check comes first because every later step needs the Activity for the client,
            // the content resolver or startActivity.
            if (activity == null) {
                result.error("NO_ACTIVITY", "Activity未初始化", null)
                return
            }

            val imagePath = call.argument<String>("imagePath")
            // A missing scene means 0, and below every value other than 0, such as 2, is sent to the
            // timeline.
            val scene = call.argument<Int>("scene") ?: 0 // 0=好友, 1=朋友圈
            
            Log.d(TAG, "分享图片 - path: $imagePath, scene: $scene")
            
            // 参数验证
            if (imagePath.isNullOrEmpty()) {
                result.error("INVALID_ARGS", "图片路径不能为空", null)
                return
            }

            // 验证文件是否存在
            val imageFile = File(imagePath)
            // The existence check runs before any client work, so a bad path fails with
            // FILE_NOT_FOUND even when the app is not installed.
            if (!imageFile.exists()) {
                result.error("FILE_NOT_FOUND", "图片文件不存在", null)
                return
            }

            // 确保API已初始化
            if (api == null && activity != null) {
                // Same creation and registration as onAttachedToActivity, covering the case where
                // that callback has not run for the current client.
                api = WXAPIFactory.createWXAPI(activity!!, APP_ID, false)
                api?.registerApp(APP_ID)
            }
            
            if (api == null) {
                result.error("API_NOT_INITIALIZED", "微信API未初始化", null)
                return
            }

            // 检查微信是否安装
            if (!api!!.isWXAppInstalled) {
                result.error("NOT_INSTALLED", "请先安装微信", null)
                return
            }

            // 创建图片对象
            val imagObj = WXImageObject()
            
            // 检查文件大小
            val fileSize = imageFile.length()
            // Integer division, so files under 1024 bytes log as 0KB.
            Log.d(TAG, "图片文件大小: ${fileSize / 1024}KB")
            // 10 * 1024 * 1024 = 10,485,760 bytes. The check runs before the file is read into
            // memory.
            if (fileSize > 10 * 1024 * 1024) { // 超过10MB
                result.error("FILE_TOO_LARGE", "图片文件过大（超过10MB），请压缩后再分享", null)
                return
            }
            
            // Android 11 以下使用 imagePath，Android 11+ 通过 FileProvider 读取数据后设置 imageData
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                // Android 11 以下：直接使用文件路径
                imagObj.imagePath = imagePath
                Log.d(TAG, "Android 11 以下使用 imagePath 方式: $imagePath")
            } else {
                // Android 11+：使用 FileProvider 的 URI
                try {
                    // The authority is the package name plus ".fileprovider", so the manifest's
                    // FileProvider must be declared with that authority and a path covering
                    // imagePath.
                    val authority = "${activity!!.packageName}.fileprovider"
                    // getUriForFile throws IllegalArgumentException when the file is outside the
                    // provider's configured paths. The catch below reports that as
                    // PROCESS_FAILED.
                    val fileUri = FileProvider.getUriForFile(activity!!, authority, imageFile)
                    Log.d(TAG, "Android 11+ 使用 FileProvider URI: $fileUri")
                    
                    // 通过 FileProvider 读取文件内容并在需要时压缩后设置 imageData
                    val contentResolver = activity!!.contentResolver
                    // openInputStream can return null, which is turned into an exception so the
                    // catch below reports it as PROCESS_FAILED.
                    val inputStream = contentResolver.openInputStream(fileUri)
                    if (inputStream != null) {
                        // The whole file is read into memory; the 10MB check above bounds its
                        // size.
                        val imageBytes = inputStream.readBytes()
                        inputStream.close()
                        
                        if (imageBytes.isEmpty()) {
                            result.error("INVALID_IMAGE", "图片数据为空", null)
                            return
                        }
                        
                        Log.d(TAG, "通过 FileProvider 读取图片数据，大小: ${imageBytes.size / 1024}KB")
                        
                        // 验证图片格式有效性（尝试解码）
                        val testBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                        if (testBitmap == null) {
                            result.error("INVALID_IMAGE", "图片格式无效或已损坏，无法解码", null)
                            return
                        }
                        testBitmap.recycle()
                        
                        // 图片数据超过 900KB 时压缩，压缩结果须小于 1MB
                        val maxImageSize = 900 * 1024
                        // 900 * 1024 = 921,600 bytes; data at or below this size is passed to the
                        // SDK unchanged, in its original format.
                        if (imageBytes.size > maxImageSize) {
                            Log.d(TAG, "图片数据超过 900KB，开始压缩...")
                            val originalBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                            if (originalBitmap == null) {
                                result.error("INVALID_IMAGE", "无法解码图片", null)
                                return
                            }
                            
                            // 压缩图片（maxKB=900表示最大900KB）
                            val compressedData = compressImage(originalBitmap, 900)
                            // The target passed in is 900KB but anything below 1,048,576 bytes is
                            // accepted, because compressImage's final downscale step can land
                            // above the target; for example a 950KB result is sent, while null or
                            // a 1,048,576-byte result fails.
                            if (compressedData == null || compressedData.size >= 1024 * 1024) {
                                originalBitmap.recycle()
                                result.error("IMAGE_TOO_LARGE", "图片过大，压缩后仍超过限制", null)
                                return
                            }
                            
                            imagObj.imageData = compressedData
                            Log.d(TAG, "使用压缩后的 imageData，大小: ${compressedData.size / 1024}KB")
                            // The original bitmap is recycled on both outcomes, after the
                            // compressed bytes are taken from it.
                            originalBitmap.recycle()
                        } else {
                            imagObj.imageData = imageBytes
                            Log.d(TAG, "直接使用 imageData，大小: ${imageBytes.size / 1024}KB")
                        }
                    } else {
                        throw Exception("无法通过 FileProvider 读取文件")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Android 11+ FileProvider 方式失败: ${e.message}", e)
                    result.error("PROCESS_FAILED", "处理图片失败: ${e.message}", null)
                    return
                }
            }

            // 创建消息对象
            val msg = WXMediaMessage()
            msg.mediaObject = imagObj
            
            // 生成缩略图
            // 注意：Android 11+ 上使用 imageData 时，可以从 imageData 创建缩略图
            val hasImageData = !imagObj.imageData.isNullOrEmpty()
            var thumbBmp: Bitmap? = null
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && hasImageData && imagObj.imageData != null) {
                // Android 11+：从 imageData 创建缩略图
                val imageData = imagObj.imageData!!
                try {
                    // 从 imageData 解码创建 Bitmap 作为缩略图
                    val tempBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
                    if (tempBitmap != null) {
                        // 创建 150x150 缩略图
                        thumbBmp = Bitmap.createScaledBitmap(tempBitmap, 150, 150, true)
                        Log.d(TAG, "从 imageData 创建缩略图成功，尺寸: ${thumbBmp.width}x${thumbBmp.height}")
                        // createScaledBitmap can hand back the same instance when the size already
                        // matches, so recycling it then would recycle the thumbnail too.
                        if (tempBitmap !== thumbBmp) tempBitmap.recycle()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "从 imageData 创建缩略图失败: ${e.message}")
                }
            } else {
                // 从文件路径创建缩略图
                try {
                    val tempBitmap = BitmapFactory.decodeFile(imagePath)
                    if (tempBitmap != null) {
                        // 创建 150x150 缩略图
                        thumbBmp = Bitmap.createScaledBitmap(tempBitmap, 150, 150, true)
                        Log.d(TAG, "从文件路径创建缩略图成功，尺寸: ${thumbBmp.width}x${thumbBmp.height}")
                        if (tempBitmap !== thumbBmp) tempBitmap.recycle()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "创建缩略图失败: ${e.message}")
                }
            }
            
            if (thumbBmp != null) {
                msg.setThumbImage(thumbBmp)
                Log.d(TAG, "缩略图设置成功")
                // The bitmap is not used again after setThumbImage, so it is recycled here.
                thumbBmp.recycle() // 回收临时Bitmap
            } else {
                Log.w(TAG, "警告: 无法创建缩略图，尝试创建占位图")
                // 尝试创建一个简单的占位缩略图
                try {
                    // A missing thumbnail does not stop the share; a solid 150x150 image replaces
                    // it.
                    val placeholderBitmap = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)
                    // 用浅灰色填充
                    placeholderBitmap.eraseColor(0xFFCCCCCC.toInt())
                    msg.setThumbImage(placeholderBitmap)
                    placeholderBitmap.recycle()
                    Log.d(TAG, "使用默认占位缩略图")
                } catch (e2: Exception) {
                    Log.e(TAG, "创建默认缩略图也失败: ${e2.message}")
                }
            }
            
            // 验证消息对象
            if (msg.mediaObject == null) {
                result.error("INVALID_MESSAGE", "消息对象无效", null)
                return
            }
            
            // 验证图片数据或路径
            val hasImagePath = !imagObj.imagePath.isNullOrEmpty()
            
            // The error names both fields because either one alone is enough for the request.
            if (!hasImageData && !hasImagePath) {
                result.error("INVALID_IMAGE", "图片数据无效：既没有 imageData 也没有 imagePath", null)
                return
            }
            
            Log.d(TAG, "图片数据验证 - hasImageData: $hasImageData, hasImagePath: $hasImagePath")
            if (hasImageData) {
                Log.d(TAG, "imageData 大小: ${imagObj.imageData!!.size / 1024}KB")
            }

            // 创建发送请求
            val req = SendMessageToWX.Req()
            // The transaction is the type prefix plus the current epoch milliseconds, built by
            // buildTransaction.
            req.transaction = buildTransaction("image")
            req.message = msg
            // Same mapping as in shareWebpage: only 0 selects the chat session, any other value
            // the timeline.
            req.scene = if (scene == 0) SendMessageToWX.Req.WXSceneSession else SendMessageToWX.Req.WXSceneTimeline
            
            Log.d(TAG, "准备发送分享请求 - transaction: ${req.transaction}, scene: ${req.scene}")
            Log.d(TAG, "消息对象类型: ${msg.mediaObject?.javaClass?.simpleName}")
            
            // 发送请求
            val sendResult = api!!.sendReq(req)
            Log.d(TAG, "发送分享图片请求结果: $sendResult")
            
            if (!sendResult) {
                // On Android 12+ a failed SDK send falls back to a direct ACTION_SEND to the
                // WeChat package. If that intent starts, the call reports success(true); if it is
                // unresolvable or throws, the SDK's failure is reported below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    Log.d(TAG, "Android 12+ 检测到，使用 Intent 备用方案确保调起微信")
                    
                    // Android 12+ 备用方案：使用 Intent 手动启动微信
                    try {
                        // Byte data is written to a new cache file so it can be served through the
                        // FileProvider; otherwise the original file is exposed through the same
                        // authority.
                        val uri: Uri? = if (hasImageData) {
                            // 如果有 imageData，保存到临时文件
                            // 根据原始路径确定文件扩展名
                            val extension = if (imagePath.endsWith(".png")) "png" else "jpg"
                            // The timestamp in the name keeps repeated shares from overwriting
                            // each other's cache file.
                            val tempFile = File(activity!!.cacheDir, "temp_share_${System.currentTimeMillis()}.$extension")
                            tempFile.writeBytes(imagObj.imageData!!)
                            val authority = "${activity!!.packageName}.fileprovider"
                            FileProvider.getUriForFile(activity!!, authority, tempFile)
                        } else if (hasImagePath) {
                            // 如果有路径，使用原始文件
                            val authority = "${activity!!.packageName}.fileprovider"
                            FileProvider.getUriForFile(activity!!, authority, File(imagePath))
                        } else {
                            null
                        }
                        
                        // 如果 URI 为 null，Intent 方案无法执行，直接使用 SDK 结果
                        if (uri != null) {
                            // 创建 Intent 启动微信分享图片
                            val intent = Intent(Intent.ACTION_SEND).apply {
                                type = "image/*"
                                putExtra(Intent.EXTRA_STREAM, uri)
                                setPackage("com.tencent.mm")
                                // Without the read grant the receiving app could not open the
                                // content URI.
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) // 授予临时读取权限
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            
                            // 检查微信是否可用
                            if (intent.resolveActivity(activity!!.packageManager) != null) {
                                Log.d(TAG, "使用 Intent 备用方案启动微信")
                                activity!!.startActivity(intent)
                                // The Dart side gets success(true) here even though the SDK send
                                // returned false.
                                result.success(true)
                                return
                            } else {
                                Log.w(TAG, "Intent 备用方案：微信不可用，使用 SDK 结果")
                            }
                        }
                    } catch (intentError: Exception) {
                        Log.e(TAG, "Intent 备用方案失败: ${intentError.message}，使用 SDK 结果", intentError)
                    }
                }
            }

            // sendResult is still false here when the fallback was skipped, could not resolve, or
            // threw.
            if (sendResult) {
                // 返回 SDK 的结果
                result.success(true)
            } else {
                // appendLine separates the fields with line breaks; the last line uses append so
                // the message has no trailing newline.
                val errorMsg = buildString {
                    appendLine("发送分享请求失败")
                    appendLine("微信已安装: ${api!!.isWXAppInstalled}")
                    appendLine("图片数据: ${if (hasImageData) "有数据(${imagObj.imageData!!.size / 1024}KB)" else "无数据"}")
                    val imagePathForError = if (hasImagePath) imagObj.imagePath else "无路径"
                    append("图片路径: $imagePathForError")
                }
                Log.e(TAG, errorMsg)
                result.error("SEND_FAILED", errorMsg, null)
            }
        } catch (e: Exception) {
            // Exceptions not handled by the inner blocks end here and are reported as EXCEPTION
            // with their message.
            Log.e(TAG, "分享图片异常: ${e.message}", e)
            result.error("EXCEPTION", "分享失败: ${e.message}", null)
        }
    }

    /**
     * 分享网页
     */
    private fun shareWebpage(call: MethodCall, result: Result) {
        try {
            if (activity == null) {
                result.error("NO_ACTIVITY", "Activity未初始化", null)
                return
            }

            val url = call.argument<String>("url")
            val title = call.argument<String>("title")
            val description = call.argument<String>("description")
            val thumbImagePath = call.argument<String>("thumbImagePath")
            // Same mapping as shareImage: a missing scene is 0, and any value other than 0 goes to
            // the timeline.
            val scene = call.argument<Int>("scene") ?: 0 // 0=好友, 1=朋友圈

            Log.d(TAG, "分享网页 - url: $url, title: $title, scene: $scene")

            // 参数验证
            if (url.isNullOrEmpty()) {
                result.error("INVALID_ARGS", "URL不能为空", null)
                return
            }

            // 确保API已初始化
            if (api == null && activity != null) {
                api = WXAPIFactory.createWXAPI(activity!!, APP_ID, false)
                api?.registerApp(APP_ID)
            }

            if (api == null) {
                result.error("API_NOT_INITIALIZED", "微信API未初始化", null)
                return
            }

            // 检查微信是否安装
            if (!api!!.isWXAppInstalled) {
                result.error("NOT_INSTALLED", "请先安装微信", null)
                return
            }

            // 创建网页对象
            val webpage = WXWebpageObject()
            webpage.webpageUrl = url

            // 创建消息对象
            val msg = WXMediaMessage(webpage)
            // Null title and description become empty strings rather than being left unset on the
            // message.
            msg.title = title ?: ""
            msg.description = description ?: ""

            // 处理缩略图
            if (!thumbImagePath.isNullOrEmpty()) {
                try {
                    val thumbFile = File(thumbImagePath)
                    if (thumbFile.exists()) {
                        // decodeFile returns null for files that are not decodable images, which
                        // skips the thumbnail.
                        val tempBitmap = BitmapFactory.decodeFile(thumbImagePath)
                        if (tempBitmap != null) {
                            // The thumbnail is scaled to a fixed 150x150 regardless of the source
                            // aspect ratio.
                            val thumbBmp = Bitmap.createScaledBitmap(tempBitmap, 150, 150, true)
                            msg.setThumbImage(thumbBmp)
                            Log.d(TAG, "缩略图设置成功")
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "设置缩略图失败: ${e.message}")
                    // 缩略图设置失败不阻止分享
                }
            }

            // 创建发送请求
            val req = SendMessageToWX.Req()
            req.transaction = buildTransaction("webpage")
            req.message = msg
            req.scene = if (scene == 0) SendMessageToWX.Req.WXSceneSession else SendMessageToWX.Req.WXSceneTimeline

            // 发送请求
            val sendResult = api!!.sendReq(req)
            Log.d(TAG, "发送分享请求结果: $sendResult")

            if (sendResult) {
                result.success(true)
            } else {
                // Unlike shareImage, a failed send here has no intent fallback and returns a short
                // fixed message.
                result.error("SEND_FAILED", "发送分享请求失败", null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "分享网页异常: ${e.message}", e)
            result.error("EXCEPTION", "分享失败: ${e.message}", null)
        }
    }

    /**
     * 构建事务ID
     */
    private fun buildTransaction(type: String): String {
        // Two calls in the same millisecond with the same type produce the same id.
        return "${type}${System.currentTimeMillis()}"
    }

    /**
     * 压缩图片
     * @param bitmap 输入图片
     * @param maxKB 最大大小（KB）
     * @return 压缩后的字节数组，如果失败返回 null
     */
    private fun compressImage(bitmap: Bitmap, maxKB: Int): ByteArray? {
        // Any exception during compression is logged and turned into null, which the caller
        // reports as IMAGE_TOO_LARGE.
        return try {
            val baos = ByteArrayOutputStream()
            // Output is always JPEG, whatever format the source bytes had.
            var quality = 90
            var data: ByteArray
            
            // 逐步降低质量直到大小符合要求
            do {
                // One stream is reused across passes, so it is cleared before each compress call.
                baos.reset()
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)
                data = baos.toByteArray()
                
                // Quality steps 90, 80, 70, 60, 50. After the quality-50 pass this becomes 40, and
                // the branch below runs only if that result is still too large.
                quality -= 10
                // Worked trace with maxKB 900: passes run at 90, 80, 70, 60, 50; if the quality-50
                // bytes still exceed 921,600, quality is 40 here and the single downscale step
                // runs.
                if (quality < 50 && data.size > maxKB * 1024) {
                    // 质量降到 50% 以下时改为缩小尺寸
                    val scaledWidth = (bitmap.width * 0.8f).toInt()
                    val scaledHeight = (bitmap.height * 0.8f).toInt()
                    val scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)
                    baos.reset()
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos)
                    data = baos.toByteArray()
                    scaledBitmap.recycle()
                    break
                }
            } while (data.size > maxKB * 1024)
            
            // Closing a ByteArrayOutputStream has no effect; data was already copied out by
            // toByteArray.
            baos.close()
            Log.d(TAG, "图片压缩完成，最终大小: ${data.size / 1024}KB")
            data
        } catch (e: Exception) {
            Log.e(TAG, "压缩图片异常: ${e.message}", e)
            null
        }
    }
}

/** The standard library has isNullOrEmpty for object arrays only. */
private fun ByteArray?.isNullOrEmpty(): Boolean = this == null || isEmpty()
