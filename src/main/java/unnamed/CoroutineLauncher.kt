/*
 * Provides coroutine builders that create a coroutine object within a scope and start it, plus a
 * helper that runs a block under a merged context. launchCoroutine returns a Deferred holding the
 * block's result, and launchAsync returns a CoroutineJob for blocks that return Unit; both pick a
 * lazy object when the start mode is lazy. withContextScope chooses one of three ways to run the
 * block, depending on how far the new context differs from the caller's.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.newCoroutineContext
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

public fun <T> CoroutineScope.launchCoroutine(
    context: CoroutineContext = EmptyCoroutineContext,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    block: suspend CoroutineScope.() -> T
): Deferred<T> {
    // Merges the scope's context with the given one before the coroutine is created.
    val newContext = newCoroutineContext(context)
    // For a lazy start the block is also passed to the constructor; otherwise the coroutine is
    // created already active.
    val coroutine = if (start.isLazy)
        LazyDeferredCoroutine(newContext, block) else
        DeferredCoroutine<T>(newContext, active = true)

    // The coroutine is passed as the receiver, so the block runs with it as its CoroutineScope.
    coroutine.start(start, coroutine, block)

    return coroutine
}

public fun CoroutineScope.launchAsync(
    context: CoroutineContext = EmptyCoroutineContext,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    block: suspend CoroutineScope.() -> Unit
): CoroutineJob {
    val newContext = newCoroutineContext(context)
    val coroutine = if (start.isLazy)
        LazyCoroutine(newContext, block) else
        StandardCoroutine(newContext, active = true)

    coroutine.start(start, coroutine, block)

    return coroutine
}

@OptIn(InternalCoroutinesApi::class)
public suspend fun <T> withContextScope(
    context: CoroutineContext,
    block: suspend CoroutineScope.() -> T
): T {
    // The lambda returns either the block's result or the suspension marker, and in the second
    // case the caller stays suspended until the continuation is resumed.
    return suspendCoroutineUninterceptedOrReturn { continuation ->
        val oldContext = continuation.context
        val newContext = oldContext.newCoroutineContext(context)
        // Throws at once if the merged context's job is already cancelled, before any block runs.
        newContext.ensureActive()
        // The merged context is the very same object only when the given context changed nothing.
        if (newContext === oldContext) {
            // Same context: run the block directly in the caller.
            val coroutine = SameContextCoroutine(newContext, continuation)
            coroutine.startInPlaceOrReturn(coroutine, block)
        } else if (newContext[ContinuationInterceptor] == oldContext[ContinuationInterceptor]) {
            // Same dispatcher: run without redispatching, with the new thread context installed.
            val coroutine = UndispatchedContextCoroutine(newContext, continuation)
            val undispatchedContext = coroutine.context
            // The new context's thread elements are installed for the run and restored in finally,
            // even when the block throws.
            val oldThreadState = enterThreadContext(undispatchedContext, null)
            try {
                coroutine.startInPlaceOrReturn(coroutine, block)
            } finally {
                exitThreadContext(undispatchedContext, oldThreadState)
            }
        } else {
            // Different dispatcher: start the block through it and wait for the result.
            val coroutine = DispatchingContextCoroutine(newContext, continuation)
            block.startCancellable(coroutine, coroutine)
            // Returns the block's value if it already finished, or the suspension marker so the
            // caller resumes later.
            coroutine.resultOrSuspended()
        }
    }
}
