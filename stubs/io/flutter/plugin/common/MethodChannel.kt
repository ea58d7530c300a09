// Stand-in for the Flutter engine, which no registry here serves: a named channel on a messenger.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}
