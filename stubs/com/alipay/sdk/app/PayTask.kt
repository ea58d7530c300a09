// Stand-in for the Alipay SDK. Paying needs the Alipay app or Alipay's servers, and a billing
// service is not rebuilt here: no payment service is connected, so every payment answers unpaid.
// Only a test's own call may set another answer.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(activity: Activity?) {

    /** Answers as the SDK does: resultStatus, result and memo. */
    fun payV2(orderInfo: String, showPayLoading: Boolean): Map<String, String> =
        answerForTest?.invoke(orderInfo)
            ?: mapOf("resultStatus" to "4000", "result" to "", "memo" to "No payment service is connected")

    companion object {
        /** Set by a test alone: sees each order, and an answer that it gives replaces the unpaid one. */
        @JvmStatic
        var answerForTest: ((String) -> Map<String, String>?)? = null
    }
}
