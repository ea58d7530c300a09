/*
 * Covers the QQ login channel: the fields of a successful login, refusal when QQ is not installed,
 * and the error code for each way QQ's listener can answer.
 */
package com.example.ai_friends

import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** QQ login. */
@RunWith(RobolectricTestRunner::class)
class QQLoginPluginTest {
    private val main = start().get()

    @Test
    fun loginAnswersTheOpenIdTokenAndExpiry() {
        install("com.tencent.mobileqq")
        // install must come first; without it the same call answers NOT_INSTALLED.
        val login = main.send("com.ai_friends/qq_login", "login").value as Map<*, *>
        assertTrue((login["openId"] as String).isNotEmpty())
        assertTrue((login["accessToken"] as String).isNotEmpty())
        // The expected value is a Long, so a value arriving as an Int would fail the comparison.
        assertEquals(7_776_000L, login["expiresIn"])
    }

    @Test
    fun loginNeedsQQ() {
        assertEquals("NOT_INSTALLED", main.send("com.ai_friends/qq_login", "login").code)
    }

    @Test
    fun loginMapsWhatQQAnswers() {
        install("com.tencent.mobileqq")
        for ((qqAnswers, expected) in listOf<Pair<(IUiListener) -> Unit, String>>(
            { it: IUiListener -> it.onError(UiError("denied")) } to "LOGIN_ERROR",
            { it: IUiListener -> it.onCancel() } to "CANCELLED",
            { it: IUiListener -> it.onComplete("not json") } to "PARSE_ERROR",
        )) {
            val answer = Answer()
            main.flutterEngine!!.dartExecutor.send("com.ai_friends/qq_login", MethodCall("login", null), answer)
            // Tencent.lastListener is the listener the pending login registered, and calling it
            // produces that login's answer.
            qqAnswers(Tencent.lastListener!!)
            assertEquals(expected, answer.code)
            // Runs the looper before the next round, so leftover work from this login does not
            // carry over.
            settle(null)
        }
    }
}
