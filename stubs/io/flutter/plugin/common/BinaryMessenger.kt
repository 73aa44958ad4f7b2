// Stand-in for Flutter's BinaryMessenger: the engine and its Dart side can't be had here, so
// method channels hand their calls to an object in this process instead of encoded messages.
package io.flutter.plugin.common

interface BinaryMessenger {
    /** Registers (or, with null, removes) the handler that answers Dart's calls on [channel]. */
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** A call the app sends to Dart on [channel]. */
    fun invokeMethod(channel: String, call: MethodCall)
}
