// Stand-in for Flutter's binary messenger: it keeps each channel's handler, and send plays the Dart side.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    // The reply: ("success", value), ("error", code) or ("notImplemented", null).
    fun send(channel: String, method: String, arguments: Any? = null): Pair<String, Any?> {
        // The reply is read as soon as onMethodCall returns; an answer given later, which Flutter
        // allows, is lost here.
        var reply: Pair<String, Any?> = "noReply" to null
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { reply = "success" to result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error" to errorCode }
            override fun notImplemented() { reply = "notImplemented" to null }
        }
        handlers.getValue(channel).onMethodCall(MethodCall(method, arguments), result)
        return reply
    }
}
