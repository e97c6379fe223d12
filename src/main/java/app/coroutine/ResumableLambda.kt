/*
 * Wraps body as a suspending function, and each invoke passes its value on to body.h.
 */
package app.coroutine

/** Suspending callback that hands each value it receives to [body]. */
class ResumableLambda(private val body: P6.h) : suspend (Any?) -> Unit {
    override suspend fun invoke(value: Any?) {
        body.h(value)
    }
}
