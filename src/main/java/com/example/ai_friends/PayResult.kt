/*
 * Wraps a raw payment-result map; any missing key becomes an empty string.
 */
package com.example.ai_friends

/**
 * 支付结果解析类
 */
class PayResult(rawResult: Map<String, String>) {
    val resultStatus: String = rawResult["resultStatus"] ?: ""
    val result: String = rawResult["result"] ?: ""
    val memo: String = rawResult["memo"] ?: ""
}
