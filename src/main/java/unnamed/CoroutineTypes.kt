@file:OptIn(InternalCoroutinesApi::class, InternalForInheritanceCoroutinesApi::class)

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.AbstractCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.InternalForInheritanceCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.selects.SelectClause1

// The coroutine classes and helpers of CoroutineLauncher.kt: signatures only until their
// behaviour is written (the issue "Coroutine builders, flow operators and collectors work").

typealias CoroutineJob = Job

internal open class DeferredCoroutine<T>(parentContext: CoroutineContext, active: Boolean) :
    AbstractCoroutine<T>(parentContext, initParentJob = true, active = active), Deferred<T> {
    override fun getCompleted(): T = throw UnsupportedOperationException()

    override suspend fun await(): T = throw UnsupportedOperationException()

    override val onAwait: SelectClause1<T> get() = throw UnsupportedOperationException()
}

internal class LazyDeferredCoroutine<T>(
    parentContext: CoroutineContext,
    block: suspend CoroutineScope.() -> T,
) : DeferredCoroutine<T>(parentContext, active = false)

internal open class StandardCoroutine(parentContext: CoroutineContext, active: Boolean) :
    AbstractCoroutine<Unit>(parentContext, initParentJob = true, active = active)

internal class LazyCoroutine(
    parentContext: CoroutineContext,
    block: suspend CoroutineScope.() -> Unit,
) : StandardCoroutine(parentContext, active = false)

internal open class SameContextCoroutine<T>(context: CoroutineContext, val uCont: Continuation<T>) :
    AbstractCoroutine<T>(context, initParentJob = true, active = true)

internal class UndispatchedContextCoroutine<T>(context: CoroutineContext, uCont: Continuation<T>) :
    SameContextCoroutine<T>(context, uCont)

internal class DispatchingContextCoroutine<T>(context: CoroutineContext, uCont: Continuation<T>) :
    SameContextCoroutine<T>(context, uCont) {
    fun resultOrSuspended(): Any? = throw UnsupportedOperationException()
}

internal fun <T, R> SameContextCoroutine<T>.startInPlaceOrReturn(
    receiver: R,
    block: suspend R.() -> T,
): Any? = throw UnsupportedOperationException()

internal fun <R, T> (suspend R.() -> T).startCancellable(receiver: R, completion: Continuation<T>): Unit =
    throw UnsupportedOperationException()

internal fun enterThreadContext(context: CoroutineContext, countOrElement: Any?): Any? =
    throw UnsupportedOperationException()

internal fun exitThreadContext(context: CoroutineContext, oldState: Any?): Unit =
    throw UnsupportedOperationException()
