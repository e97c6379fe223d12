// Stand-in for a Pigeon host call's result callback: success as [value], failure as [class, text, details].
package replies

import io.flutter.plugin.common.BasicMessageChannel.Reply

class ResultReply(private val reply: Reply, private val variant: Int) {
    fun deliver(result: Result<Any?>) {
        result.fold({ success(it) }, { failure(it) })
    }

    fun success(value: Any?) {
        reply.reply(listOf(if (value == Unit) null else value))
    }

    fun failure(error: Throwable) {
        reply.reply(wrapError(error))
    }

    companion object {
        @JvmStatic
        fun wrapError(error: Throwable): List<Any?> = listOf(
            error.javaClass.simpleName,
            error.toString(),
            "Cause: " + error.cause + ", Stacktrace: " + android.util.Log.getStackTraceString(error)
        )
    }
}
