package com.example.ai_friends

import android.content.pm.PackageManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * The start: registers every plugin on the engine. The channel value comes from the manifest's
 * CHANNEL meta-data and is set before the plugins attach.
 */
class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        AppInfoPlugin.channelValue = packageManager
            .getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("CHANNEL") ?: ""
        flutterEngine.plugins.add(AppInfoPlugin())
        flutterEngine.plugins.add(AppSignaturePlugin())
        flutterEngine.plugins.add(ApkInstallerPlugin())
        flutterEngine.plugins.add(AlipayPlugin())
        flutterEngine.plugins.add(QQLoginPlugin())
        flutterEngine.plugins.add(QQSharePlugin())
        flutterEngine.plugins.add(WechatSharePlugin())
        flutterEngine.plugins.add(AliyunPhoneAuthPlugin())
    }
}
