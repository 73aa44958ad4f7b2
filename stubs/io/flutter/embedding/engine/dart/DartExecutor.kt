// Stand-in for Flutter's DartExecutor: the Dart side of the channels. callFromDart plays a Dart
// call through the handler registered under its channel and returns the reply; the calls the app
// sends to Dart are kept in sentToDart.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    val sentToDart = mutableListOf<Pair<String, MethodCall>>()

    val binaryMessenger: BinaryMessenger
        get() = this

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun invokeMethod(channel: String, call: MethodCall) {
        sentToDart.add(channel to call)
    }

    /** What Dart gets back: a value, an error code and message, or notImplemented. */
    data class Reply(
        val value: Any? = null,
        val errorCode: String? = null,
        val errorMessage: String? = null,
        val notImplemented: Boolean = false,
    )

    /** A channel with no handler answers notImplemented, as a missing plugin does for Dart. */
    fun callFromDart(channel: String, method: String, arguments: Any? = null): Reply {
        var reply = Reply(notImplemented = true)
        /**
         * An exception thrown by the handler propagates from here, unlike Flutter, which replies
         * to Dart with an "error" code.
         */
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = Reply(value = result)
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Reply(errorCode = errorCode, errorMessage = errorMessage)
            }

            override fun notImplemented() {
                reply = Reply(notImplemented = true)
            }
        })
        /**
         * The reply is read once onMethodCall returns, so a later answer is lost, unlike Flutter,
         * which delivers it.
         */
        return reply
    }
}
