// Stand-in for the Flutter engine's messenger, which can't be had here: it keeps each channel's
// handler by name, so that the Dart side (the example, the tests) calls a method or listens to a
// stream as Dart would, with no codec in between.
package io.flutter.plugin.common

class BinaryMessenger {
    val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    /** What Dart's MethodChannel.invokeMethod does. */
    fun invokeMethod(channel: String, method: String, arguments: Map<String, Any?>, result: MethodChannel.Result) {
        // An unregistered channel throws NoSuchElementException here; Dart would get a
        // MissingPluginException.
        methodHandlers.getValue(channel).onMethodCall(MethodCall(method, arguments), result)
    }

    /** What Dart's EventChannel.receiveBroadcastStream().listen does. */
    fun listen(channel: String, sink: EventChannel.EventSink) {
        streamHandlers.getValue(channel).onListen(null, sink)
    }
}
