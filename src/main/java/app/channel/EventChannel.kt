package app.channel

import app.stream.UpdateStreamHandler
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Event stream to the Dart side on the engine's messenger under [name]: listen() sets the stream
 * handler (null clears it) and registers it, so the Dart side's "listen" and "cancel" calls on the
 * name reach it; each event the handler's sink takes is sent to Dart on the same name. Without a
 * listener on the Dart side, events are dropped.
 */
class EventChannel(private val messenger: BinaryMessenger, val name: String) {
    @Volatile
    var handler: UpdateStreamHandler? = null
        private set

    fun listen(handler: UpdateStreamHandler?) {
        this.handler?.onCancel(null)
        this.handler = handler
        messenger.setMessageHandler(name, if (handler == null) null else MethodChannel.MethodCallHandler { call, result ->
            when (call.method) {
                "listen" -> handler.onListen(call.arguments) { event -> messenger.send(name, MethodCall("event", event), null) }
                "cancel" -> handler.onCancel(call.arguments)
                else -> return@MethodCallHandler result.notImplemented()
            }
            result.success(null)
        })
    }

    fun emit(event: Any?) {
        handler?.send(event)
    }
}
