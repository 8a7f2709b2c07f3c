package unnamed

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector

object i34 {
    /** The Int system property [name] when it lies in [min]..[max], else [default]. */
    @JvmStatic
    fun b(name: String, default: Int, min: Int, max: Int): Int {
        val value = System.getProperty(name)?.toIntOrNull() ?: return default
        return if (value in min..max) value else default
    }
}

/** A cold flow of values, delivered to a collector. */
interface y51<out T> {
    suspend fun collect(collector: z51<T>)
}

/** Receives the values of a flow. */
interface z51<in T> {
    suspend fun emit(value: T)
}

/** A flow that runs [block] on the downstream collector for each value of [upstream]. */
class D<T, R>(
    private val upstream: y51<T>,
    private val block: suspend z51<R>.(value: T) -> Unit,
) : y51<R> {
    override suspend fun collect(collector: z51<R>) {
        upstream.collect(object : z51<T> {
            override suspend fun emit(value: T) = collector.block(value)
        })
    }
}

fun <T, R> s00(block: suspend z51<R>.(value: T) -> Unit, upstream: y51<T>): y51<R> = D(upstream, block)

/** Throws when the collecting coroutine is no longer active. */
suspend fun FlowCollector<*>.checkFlowContext() {
    currentCoroutineContext().ensureActive()
}

/** Cancels a channel whose elements were consumed, with [cause] when consuming failed. */
fun ReceiveChannel<*>.cancelConsumed(cause: Throwable?) {
    cancel(cause?.let { it as? CancellationException ?: CancellationException("Channel was consumed, consumer had failed", it) })
}
