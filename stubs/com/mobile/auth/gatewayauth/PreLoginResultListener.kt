// Stand-in for the carrier one-click login SDK, which no registry here serves: pre-fetch answers.
package com.mobile.auth.gatewayauth

interface PreLoginResultListener {
    fun onTokenSuccess(vendor: String?)
    fun onTokenFailed(vendor: String?, error: String?)
}
