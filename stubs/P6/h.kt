// Stand-in for a coroutine value collector (kotlinx FlowCollector shape).
package P6

fun interface h {
    suspend fun h(value: Any?)
}
