// Stand-in for the carrier one-click login SDK, which no registry here serves: token answers.
package com.mobile.auth.gatewayauth

interface TokenResultListener {
    fun onTokenSuccess(data: String?)
    fun onTokenFailed(error: String?)
}
