/*
 * Reports the running app's signing-certificate fingerprints to Flutter. A getSignature call on
 * app_signature runs getAppSignatures, which reads one certificate through the API that fits the
 * Android version. It hashes the certificate with SHA-256, SHA-1 and MD5 and returns uppercase hex
 * strings keyed by name.
 */
package com.example.ai_friends

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.security.MessageDigest

/**
 * 获取当前 APK 的签名信息（sha256 等）
 * 通过 MethodChannel "app_signature" → getSignature 返回 packageName 与各类指纹
 */
class AppSignaturePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "app_signature")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "getSignature") {
            try {
                result.success(getAppSignatures())
            } catch (e: Exception) {
                // Exceptions from the package manager or the digest lookup reach Flutter as code
                // ERROR, with the exception message and null details.
                result.error("ERROR", e.message, null)
            }
        } else {
            result.notImplemented()
        }
    }

    private fun getAppSignatures(): Map<String, String> {
        val packageName = context.packageName
        var sig: Signature? = null

        // From API 28 on, signingInfo is used: with several signers it takes the first APK content
        // signer, otherwise the first entry of the certificate history.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            @Suppress("DEPRECATION")
            val packageInfo = context.packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_SIGNING_CERTIFICATES
            )
            val si = packageInfo.signingInfo
            if (si != null) {
                sig = if (si.hasMultipleSigners()) si.apkContentsSigners?.firstOrNull()
                else si.signingCertificateHistory?.firstOrNull()
            }
        } else {
            @Suppress("DEPRECATION")
            val packageInfo = context.packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_SIGNATURES
            )
            @Suppress("DEPRECATION")
            sig = packageInfo.signatures?.firstOrNull()
        }

        // If no certificate is found, the result is an empty map, so Dart gets no packageName key
        // either.
        if (sig == null) return emptyMap()

        val bytes = sig.toByteArray()
        val sha256 = MessageDigest.getInstance("SHA256").apply { update(bytes) }.digest()
        // %02X prints each byte as two uppercase hex digits and treats negative bytes as unsigned,
        // so 10 gives 0A and -1 gives FF. The 32-byte SHA-256 becomes 64 digits, or 95 characters
        // with colons.
        val sha256Colon = sha256.joinToString(":") { "%02X".format(it) }
        val sha256NoColon = sha256.joinToString("") { "%02X".format(it) }
        // SHA-1 (20 bytes) and MD5 (16 bytes) come only in colon form, under keys with no format
        // suffix.
        val sha1 = MessageDigest.getInstance("SHA1").apply { update(bytes) }.digest()
        val sha1Colon = sha1.joinToString(":") { "%02X".format(it) }
        val md5 = MessageDigest.getInstance("MD5").apply { update(bytes) }.digest()
        val md5Colon = md5.joinToString(":") { "%02X".format(it) }

        return mapOf(
            "packageName" to packageName,
            "sha256_colon" to sha256Colon,
            "sha256_no_colon" to sha256NoColon,
            "sha1" to sha1Colon,
            "md5" to md5Colon
        )
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }
}
