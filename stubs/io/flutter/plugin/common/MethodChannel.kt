// Stand-in for the Flutter engine, which no registry here serves: the members this app calls, and
// BinaryMessenger.send as the Dart side's way in.
package io.flutter.plugin.common

/** A call from the Dart side: the method's name and its arguments. */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /** The argument under key, where arguments is a Map; null where there is none. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = when (arguments) {
        // Unlike Flutter's MethodCall, a JSONObject argument throws here rather than giving its
        // value.
        null -> null
        is Map<*, *> -> arguments[key] as T?
        else -> throw ClassCastException("arguments are not a map")
    }
}

/** Carries method calls from the Dart side to the handler set on each channel's name. */
class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Sends call on the named channel; the reply reaches result, notImplemented where no handler is set. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // This calls the handler at once. Flutter's send delivers messages to the Dart side
        // instead.
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setHandler(name, handler)
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}
