// Stand-in for the Flutter engine, which no registry here serves: the messenger between the app's
// Dart code and the plugins. No codec: values pass as they are.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** Delivers [call] to the handler set on [channel]; a channel without one answers notImplemented. */
    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result)
}
