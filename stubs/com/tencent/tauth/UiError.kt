// Stand-in for the QQ SDK, which no registry here serves: an error that QQ answers with.
package com.tencent.tauth

class UiError(@JvmField val errorMessage: String?)
