/*
 * Wraps body as a suspending function, and each invoke passes its value on to body.emit.
 */
package app.coroutine

import kotlinx.coroutines.flow.FlowCollector

/** Suspending callback that hands each value it receives to [body]. */
class ResumableLambda(private val body: FlowCollector<Any?>) : suspend (Any?) -> Unit {
    override suspend fun invoke(value: Any?) {
        body.emit(value)
    }
}
