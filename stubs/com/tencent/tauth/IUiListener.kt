// Stand-in for the QQ SDK, which no registry here serves: how QQ answers a login or a share.
package com.tencent.tauth

interface IUiListener {
    fun onComplete(response: Any?)
    fun onError(e: UiError?)
    fun onCancel()
    fun onWarning(code: Int)
}
