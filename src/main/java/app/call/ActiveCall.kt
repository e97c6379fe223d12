package app.call

/**
 * The incoming call being shown (one at a time) and the key that ties a call id to its
 * notification, intents and CallRegistry entries.
 */
object ActiveCall {
    @JvmField @Volatile var pendingKey: String? = null
    @JvmField @Volatile var mediaType: String = "audio"
    @JvmField @Volatile var defaultCaller: String = ""
    @JvmField @Volatile var currentCallId: String = ""

    /** The trimmed, lower-cased id, so raw and logical forms of one room give the same key. */
    @JvmStatic
    fun notificationKey(callId: String): String = callId.trim().lowercase()
}
