package unnamed

@JvmField
public val DEFAULT_CONCURRENCY: Int =
    i34.b(
        "kotlinx.coroutines.flow.defaultConcurrency", 16,
        1, Int.MAX_VALUE
    )

public fun <T, R> y51<T>.transform(
    transform: suspend (value: T) -> R
): y51<R> {
    // Each upstream value yields exactly one emitted result, computed by transform before emit.
    return D(this) { value: T ->
        emit(transform(value))
    }
}

public fun <T, R> y51<T>.produceFlow(
    block: suspend z51<R>.(value: T) -> Unit
): y51<R> = s00(block, this)
