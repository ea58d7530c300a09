/*
 * Covers the carrier login channel, from initSDK through the auth page. init sets the SIM operator
 * and then calls initSDK, and every later call depends on that order. openLogin calls
 * oneClickLogin and then opens the requested page itself, because Robolectric only records started
 * activities. A login call stays pending until the page answers it, so a new openLogin only works
 * once the previous call has been answered or cleared.
 */
package com.example.ai_friends

import android.app.Activity
import android.content.Intent
import android.telephony.TelephonyManager
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One-click login through the phone carrier. */
@RunWith(RobolectricTestRunner::class)
class AliyunPhoneAuthPluginTest {
    private val main = start().get()
    private val channel = "aliyun_phone_auth"

    private fun call(method: String, arguments: Any? = null) = main.send(channel, method, arguments)

    /**
     * The test for an empty operator shows that a missing SIM turns accelerateLoginPage and
     * oneClickLogin into failures.
     */
    private fun init(sim: String = "46000") {
        shadowOf(main.getSystemService(TelephonyManager::class.java)).setSimOperator(sim)
        call("initSDK", mapOf("androidSecretKey" to "secret"))
    }

    /** Calls oneClickLogin and opens the page that it asked for, as the system would. */
    private fun openLogin(): Pair<Answer, Activity> {
        val login = call("oneClickLogin")
        // openPage returns null for another app's component, so the !! also asserts that the page
        // belongs to this app.
        val page = openPage(shadowOf(main).nextStartedActivity)!!
        settle(null)
        return login to page
    }

    @Test
    fun initSDKAnswersSuccess() {
        assertEquals(mapOf("success" to true, "message" to "SDK初始化成功"), call("initSDK", mapOf("androidSecretKey" to "secret")).value)
    }

    @Test
    fun callsBeforeAKeyAndInitAreRefused() {
        assertEquals("INVALID_KEY", call("initSDK", mapOf("androidSecretKey" to "")).code)
        assertEquals("INVALID_KEY", call("initSDK").code)
        for (method in listOf("checkEnvAvailable", "accelerateLoginPage", "oneClickLogin")) {
            // The message argument names the method. All three are refused because no initSDK call
            // has succeeded yet in this test.
            assertEquals(method, "SDK_NOT_INIT", call(method).code)
        }
    }

    @Test
    fun checkEnvAvailableAnswersSuccess() {
        init()
        assertEquals(true, (call("checkEnvAvailable").value as Map<*, *>)["success"])
    }

    @Test
    fun accelerateLoginPageAnswersWhetherTheCarrierCanBeReached() {
        init()
        assertEquals(true, (call("accelerateLoginPage").value as Map<*, *>)["success"])
        // Calling initSDK again with an empty operator is enough to flip the answer to false.
        init(sim = "")
        assertEquals(false, (call("accelerateLoginPage").value as Map<*, *>)["success"])
    }

    @Test
    fun oneClickLoginOpensTheAuthPageAndAnswersItsToken() {
        init()
        val (login, page) = openLogin()
        assertTrue(page is CustomLoginAuthActivity)
        assertFalse(login.done)

        // The click helper finds a view by its text or content description and fails if none
        // matches.
        page.click("本机号码一键登录") // the privacy box is not ticked yet
        settle(null)
        assertFalse(login.done)
        page.click("I have read and agree to")
        page.click("本机号码一键登录")
        // settle(login) runs the looper until the login is answered, or for half a second at most.
        settle(login)
        val answer = login.value as Map<*, *>
        assertEquals(true, answer["success"])
        assertEquals("600000", answer["code"])
        assertTrue((answer["token"] as String).isNotEmpty())
        assertTrue(page.isFinishing)
    }

    @Test
    fun theAuthPagesBackSwitchAndPrivacyLinkAnswerAsTheAppSays() {
        init()
        val (back, page) = openLogin()
        @Suppress("DEPRECATION")
        page.onBackPressed()
        assertEquals(mapOf("success" to false, "message" to mapOf("code" to "700000", "msg" to "用户取消")), back.value)

        // This second page can open only because pressing back answered the first call.
        val (switch, switchPage) = openLogin()
        switchPage.click("切换其他方式")
        assertEquals(mapOf("success" to false, "message" to mapOf("code" to "700001", "msg" to "用户切换登录方式")), switch.value)
        assertTrue(switchPage.isFinishing)

        val (link, linkPage) = openLogin()
        linkPage.click("Carrier terms of service")
        // start() registered a browser for http and https, so the link's view intent is recorded
        // here while the login stays pending and the page stays open.
        val browser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://example.com/carrier-terms", browser.dataString)
        assertFalse(link.done)
        assertFalse(linkPage.isFinishing)
    }

    @Test
    fun aSecondOneClickLoginWhileOneIsPendingIsTurnedAway() {
        init()
        openLogin()
        // The pending login from openLogin is left unanswered, so this second call is answered at
        // once with 600002.
        assertEquals(mapOf("success" to false, "code" to "600002", "message" to "授权页面已在显示中"), call("oneClickLogin").value)
    }

    @Test
    fun quitAuthPageClosesThePageAndClearsTheCall() {
        init()
        val (login, page) = openLogin()
        val quit = call("quitAuthPage")
        assertTrue(quit.done)
        assertNull(quit.value)
        assertTrue(page.isFinishing)
        assertEquals(false, (login.value as Map<*, *>)["success"])
        // A new page opening here shows that quitAuthPage released the pending call as well as
        // closing the page.
        assertTrue(openLogin().second is CustomLoginAuthActivity)
    }

    @Test
    fun oneClickLoginWithoutASimAnswersTheCarriersFailure() {
        init(sim = "")
        // Without a SIM the call is answered directly and no page is started.
        val answer = call("oneClickLogin").value as Map<*, *>
        assertEquals(false, answer["success"])
        assertEquals("600007", (answer["message"] as Map<*, *>)["code"])
    }

    @Test
    fun tokenFailuresAnswerTheirCodeAndMessageWhetherJsonOrNot() {
        init()
        for ((failure, message) in listOf(
            """{"code":"600011","msg":"gateway busy"}""" to mapOf("code" to "600011", "msg" to "gateway busy"),
            "gateway down" to mapOf("code" to "", "msg" to "gateway down"),
        )) {
            val (login, page) = openLogin()
            // The token listener is called directly on the helper's instance. A JSON failure is
            // split into code and msg, while plain text gives an empty code and the whole text as
            // msg. Each round's openLogin works because the previous failure answered its call.
            PhoneNumberAuthHelper.instance!!.tokenListener!!.onTokenFailed(failure)
            assertEquals(mapOf("success" to false, "message" to message), login.value)
            assertTrue(page.isFinishing)
        }
    }
}
