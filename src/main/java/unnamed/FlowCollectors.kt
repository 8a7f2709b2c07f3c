package unnamed

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits every element received from the channel. When closeSource is set, the channel
 * is cancelled afterwards, with the failure cause if emitting failed.
 */
suspend fun <T> collectIterable(
    collector: FlowCollector<T>,
    channel: ReceiveChannel<T>,
    closeSource: Boolean
) {
    collector.checkFlowContext()
    var cause: Throwable? = null
    try {
        val iterator = channel.iterator()
        while (iterator.hasNext()) {
            collector.emit(iterator.next())
        }
    } catch (e: Throwable) {
        // Keep the failure so cancelling the channel carries it. With closeSource false, the
        // channel stays open for the caller.
        cause = e
        throw e
    } finally {
        if (closeSource) {
            channel.cancelConsumed(cause)
        }
    }
}

suspend fun <T> collectIterableUnit(collector: FlowCollector<T>, channel: ReceiveChannel<T>) {
    collectIterable(collector, channel, closeSource = true)
}
