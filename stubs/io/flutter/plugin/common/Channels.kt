// Stand-in for Flutter's embedding, the host that loads this plug-in: not Flutter itself.
// No codec: values pass between the Dart side and the handlers as they are.
package io.flutter.plugin.common

/** Hands the Dart side's calls to the handlers registered under each channel's name. */
class BinaryMessenger {
    internal val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    fun invokeMethod(channel: String, method: String, arguments: Any?, reply: MethodChannel.Result) {
        val handler = methodHandlers[channel] ?: return reply.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), reply)
    }

    fun listen(channel: String, arguments: Any?, sink: EventChannel.EventSink) {
        streamHandlers[channel]?.onListen(arguments, sink)
    }

    fun cancel(channel: String, arguments: Any?) {
        streamHandlers[channel]?.onCancel(arguments)
    }
}

class MethodCall(val method: String, val arguments: Any?)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.methodHandlers.remove(name) else messenger.methodHandlers[name] = handler
    }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        if (handler == null) messenger.streamHandlers.remove(name) else messenger.streamHandlers[name] = handler
    }
}
