// Stand-in for Flutter's event channel, which can't be had here: the stream handler is kept by the
// messenger under the channel's name.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger?, private val name: String) {

    fun setStreamHandler(handler: StreamHandler) {
        messenger!!.streamHandlers[name] = handler
    }

    interface StreamHandler {
        fun onListen(o: Any?, eventSink: EventSink?)

        fun onCancel(o: Any?)
    }

    /**
     * Flutter's EventSink also has error and endOfStream.
     */
    interface EventSink {
        fun success(event: Any?)
    }
}
