/*
 * Flow operators built on TransformingFlow: transform emits one mapped value for each upstream
 * value, while produceFlow's block may emit any number.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * An absent, unparsable, zero or negative property value gives 16.
 */
@JvmField
public val DEFAULT_CONCURRENCY: Int =
    SystemProps.intProperty(
        "kotlinx.coroutines.flow.defaultConcurrency", 16,
        1, Int.MAX_VALUE
    )

public fun <T, R> Flow<T>.transform(
    transform: suspend (value: T) -> R
): Flow<R> {
    return TransformingFlow(this) { value: T ->
        emit(transform(value))
    }
}

public fun <T, R> Flow<T>.produceFlow(
    block: suspend FlowCollector<R>.(value: T) -> Unit
): Flow<R> = TransformingFlow(this, block)
