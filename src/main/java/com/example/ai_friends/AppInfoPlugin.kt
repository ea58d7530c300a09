/*
 * Hands Flutter a channel string: attaching registers this handler on com.ai_friends/app_info, and
 * each getChannel call returns whatever channelValue holds at that moment. Any other method gets
 * notImplemented.
 */
package com.example.ai_friends

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 获取渠道标识
 * 通过 MethodChannel "com.ai_friends/app_info" → getChannel 返回渠道值
 */
class AppInfoPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    companion object {
        @JvmField
        var channelValue: String = ""
        private lateinit var channel: MethodChannel
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "com.ai_friends/app_info")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "getChannel") {
            result.success(channelValue)
        } else {
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }
}
