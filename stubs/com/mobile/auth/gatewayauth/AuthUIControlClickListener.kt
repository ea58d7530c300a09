// Stand-in for the carrier one-click login SDK, which no registry here serves: clicks on the page.
package com.mobile.auth.gatewayauth

import android.content.Context

fun interface AuthUIControlClickListener {
    fun onClick(code: String, context: Context, jsonString: String?)
}
