/*
 * Checks the lifetime of MainActivity's plugins. Every plugin must answer a call, even with empty
 * or missing arguments, instead of returning notImplemented. After a configuration change the same
 * engine must serve the new activity. After destroy, every channel must return notImplemented.
 */
package com.example.ai_friends

import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** One call a plugin, each answered by that plugin rather than by a channel without a handler. */
    private val calls = listOf(
        Triple("com.ai_friends/app_info", "getChannel", null),
        Triple("app_signature", "getSignature", null),
        Triple("com.ai_friends/apk_installer", "installApk", emptyMap<String, Any>()),
        Triple("com.ai_friends/alipay", "pay", emptyMap<String, Any>()),
        Triple("com.ai_friends/qq_login", "login", null),
        Triple("com.ai_friends/qq_share", "shareText", emptyMap<String, Any>()),
        Triple("com.ai_friends/wechat_share", "shareText", null),
        Triple("aliyun_phone_auth", "checkEnvAvailable", null),
    )

    @Test
    fun startRegistersEveryPluginAndHandsThemTheActivityUntilDestroy() {
        val controller = start()
        for ((channel, method, arguments) in calls) {
            val answer = controller.get().send(channel, method, arguments)
            // The message includes the Answer's text, so a failure shows the error or "(none
            // yet)".
            assertTrue("$channel answered ${answer}", answer.done && !answer.notImplemented)
        }

        val engine = controller.get().flutterEngine
        // recreate builds a new MainActivity, and the assertion requires it to keep the same
        // engine and its registered plugins.
        controller.recreate()
        assertSame("the engine outlives the configuration change", engine, controller.get().flutterEngine)
        val apk = File(RuntimeEnvironment.getApplication().cacheDir, "app.apk").apply { writeText("apk") }
        val install = controller.get().send("com.ai_friends/apk_installer", "installApk", mapOf("apkPath" to apk.path))
        assertEquals(true, install.value)
        // The intent is recorded on the recreated activity, which shows the installer now holds
        // the new activity.
        assertNotNull(shadowOf(controller.get()).nextStartedActivity)

        controller.destroy()
        for ((channel, method, arguments) in calls) {
            val answer = Answer()
            // The answer is read right after send, with no settle, because a channel with no
            // handler is expected to answer notImplemented at once.
            engine!!.dartExecutor.send(channel, MethodCall(method, arguments), answer)
            assertTrue("$channel still answers after destroy", answer.notImplemented)
        }
    }
}
