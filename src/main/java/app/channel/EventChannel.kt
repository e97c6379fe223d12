package app.channel

import app.stream.UpdateStreamHandler

/**
 * Event stream to the Dart side: listen() sets the stream handler (null clears it), emit() hands
 * one event to the sink the Dart side listens with. Without a listener, events are dropped.
 */
class EventChannel {
    @Volatile
    var handler: UpdateStreamHandler? = null
        private set

    fun listen(handler: UpdateStreamHandler?) {
        this.handler?.onCancel(null)
        this.handler = handler
    }

    fun emit(event: Any?) {
        handler?.send(event)
    }
}
