package app.stream

/**
 * Stream handler of the update event channel (variant 8, the only one constructed; the owner is
 * not needed to relay events): keeps the Dart side's sink from onListen until onCancel.
 */
class UpdateStreamHandler(val variant: Int, owner: Any?) {
    @Volatile
    private var sink: ((Any?) -> Unit)? = null

    fun onListen(arguments: Any?, events: (Any?) -> Unit) {
        sink = events
    }

    fun onCancel(arguments: Any?) {
        sink = null
    }

    fun send(event: Any?) {
        sink?.invoke(event)
    }
}
