/*
 * Sends "pay" on the Alipay channel through MainActivity's engine, with PayTask.answerForTest
 * choosing what the payment call returns. The tests check the order and thread that call sees, how
 * each resultStatus maps to an answer, and that malformed orders and a plugin without an activity
 * are refused.
 */
package com.example.ai_friends

import android.os.Looper
import com.alipay.sdk.app.PayTask
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Paying with Alipay. */
@RunWith(RobolectricTestRunner::class)
class AlipayPluginTest {
    private val main = start().get()
    private val order = "app_id=2021&biz_content={\"total_amount\":\"1.00\"}&sign=x"

    /**
     * Clears the hook after every test, so a status set by one test cannot answer another test's
     * pay call.
     */
    @After
    fun answerUnpaidAgain() {
        PayTask.answerForTest = null
    }

    @Test
    fun payCallsPayV2OffTheMainThreadAndAnswersUnpaid() {
        var payThread: Thread? = null
        var paidOrder: String? = null
        // The hook records its caller and returns null, and the answer for null must be FAILED
        // with the no-payment-service message.
        PayTask.answerForTest = { payThread = Thread.currentThread(); paidOrder = it; null }
        val answer = main.send("com.ai_friends/alipay", "pay", mapOf("orderString" to order))
        assertEquals(order, paidOrder)
        assertNotEquals(Looper.getMainLooper().thread, payThread)
        assertEquals("FAILED", answer.code)
        assertEquals("订单支付失败: No payment service is connected", answer.message)
    }

    @Test
    fun payMapsEachResultStatus() {
        for ((status, expected) in listOf(
            "9000" to "success true",
            "6001" to "error CANCELLED: 用户取消支付",
            "8000" to "error PENDING: 支付结果确认中，请稍后查询",
            "5000" to "error FAILED: 重复请求: memo",
            "6002" to "error FAILED: 网络连接出错: memo",
            "7777" to "error FAILED: 支付失败 (7777): memo",
        )) {
            PayTask.answerForTest = { mapOf("resultStatus" to status, "result" to "", "memo" to "memo") }
            // The first argument is JUnit's failure message, so a mismatch names the status behind
            // it; "7777" checks that an unlisted status still gives FAILED with the code in the
            // text.
            assertEquals(status, expected, main.send("com.ai_friends/alipay", "pay", mapOf("orderString" to order)).toString())
        }
    }

    @Test
    fun payRefusesAnOrderWithoutItsParts() {
        for (bad in listOf("", "biz_content=x", "app_id=1")) {
            assertEquals(bad, "INVALID_ARGS", main.send("com.ai_friends/alipay", "pay", mapOf("orderString" to bad)).code)
        }
    }

    @Test
    fun payNeedsAnActivity() {
        // An engine built straight from the application has no activity attached; the answer is
        // read right after send, with no settle, so it must already be there.
        val engine = FlutterEngine(RuntimeEnvironment.getApplication())
        engine.plugins.add(AlipayPlugin())
        val answer = Answer()
        engine.dartExecutor.send("com.ai_friends/alipay", MethodCall("pay", mapOf("orderString" to order)), answer)
        assertEquals("NO_ACTIVITY", answer.code)
    }
}
