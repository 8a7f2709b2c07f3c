package unnamed

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

object SystemProps {
    /** The Int system property [name] when it lies in [min]..[max], else [default]. */
    @JvmStatic
    fun intProperty(name: String, default: Int, min: Int, max: Int): Int {
        val value = System.getProperty(name)?.toIntOrNull() ?: return default
        return if (value in min..max) value else default
    }
}

/** A flow that runs [block] on the downstream collector for each value of [upstream]. */
class TransformingFlow<T, R>(
    private val upstream: Flow<T>,
    private val block: suspend FlowCollector<R>.(value: T) -> Unit,
) : Flow<R> {
    override suspend fun collect(collector: FlowCollector<R>) {
        upstream.collect(object : FlowCollector<T> {
            override suspend fun emit(value: T) = collector.block(value)
        })
    }
}

/** Throws when the collecting coroutine is no longer active. */
suspend fun FlowCollector<*>.checkFlowContext() {
    currentCoroutineContext().ensureActive()
}

/** Cancels a channel whose elements were consumed, with [cause] when consuming failed. */
fun ReceiveChannel<*>.cancelConsumed(cause: Throwable?) {
    cancel(cause?.let { it as? CancellationException ?: CancellationException("Channel was consumed, consumer had failed", it) })
}
