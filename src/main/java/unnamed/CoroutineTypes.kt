@file:OptIn(InternalCoroutinesApi::class, InternalForInheritanceCoroutinesApi::class, ExperimentalCoroutinesApi::class)

package unnamed

import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.AbstractCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.InternalForInheritanceCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.handleCoroutineException
import kotlinx.coroutines.selects.SelectClause1

// The coroutine classes and helpers of CoroutineLauncher.kt, on kotlinx's public AbstractCoroutine.

typealias CoroutineJob = Job

/** A coroutine whose result can be awaited. */
internal open class DeferredCoroutine<T>(parentContext: CoroutineContext, active: Boolean) :
    AbstractCoroutine<T>(parentContext, initParentJob = true, active = active), Deferred<T> {
    @Suppress("UNCHECKED_CAST")
    override fun getCompleted(): T {
        check(isCompleted) { "This job has not completed yet" }
        getCompletionExceptionOrNull()?.let { throw it }
        // Once completed, await reads the final state at once, even before onCompleted runs.
        return ::await.startCoroutineUninterceptedOrReturn(Continuation(EmptyCoroutineContext) {}) as T
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun await(): T = awaitInternal() as T

    @Suppress("UNCHECKED_CAST")
    override val onAwait: SelectClause1<T> get() = onAwaitInternal as SelectClause1<T>
}

/** A deferred coroutine that runs its block only once started, or awaited. */
internal class LazyDeferredCoroutine<T>(
    parentContext: CoroutineContext,
    private val block: suspend CoroutineScope.() -> T,
) : DeferredCoroutine<T>(parentContext, active = false) {
    override fun onStart() {
        block.startCancellable(this, this)
    }
}

/** A coroutine with no result; a failure nobody handles goes to the context's exception handler. */
internal open class StandardCoroutine(parentContext: CoroutineContext, active: Boolean) :
    AbstractCoroutine<Unit>(parentContext, initParentJob = true, active = active) {
    override fun handleJobException(exception: Throwable): Boolean {
        handleCoroutineException(context, exception)
        return true
    }
}

/** A standard coroutine that runs its block only once started, or joined. */
internal class LazyCoroutine(
    parentContext: CoroutineContext,
    private val block: suspend CoroutineScope.() -> Unit,
) : StandardCoroutine(parentContext, active = false) {
    override fun onStart() {
        block.startCancellable(this, this)
    }
}

/**
 * Runs a block in the caller's place and hands its result to the caller's continuation [uCont];
 * its failure goes to the caller, not to a handler.
 */
internal open class SameContextCoroutine<T>(context: CoroutineContext, @JvmField val uCont: Continuation<T>) :
    AbstractCoroutine<T>(context, initParentJob = true, active = true) {
    @Volatile
    protected var outcome: Result<T>? = null
    // Set while the block runs in place: its result is returned, not resumed.
    private var inPlace = false
    private var completedInPlace = false

    override val isScopedCoroutine: Boolean get() = true

    override fun onCompleted(value: T) {
        outcome = Result.success(value)
    }

    override fun onCancelled(cause: Throwable, handled: Boolean) {
        outcome = Result.failure(cause)
    }

    /** Completion after the caller suspended (waiting for children): resumes it through its dispatcher. */
    override fun afterCompletion(state: Any?) {
        uCont.intercepted().resumeWith(outcome!!)
    }

    override fun afterResume(state: Any?) {
        if (inPlace) {
            completedInPlace = true
            return
        }
        resumeCaller(outcome!!)
    }

    protected open fun resumeCaller(result: Result<T>) = uCont.resumeWith(result)

    /** Runs [block] here and now: its value (or failure) when it ends without suspending, else the suspension marker. */
    fun <R> startInPlaceOrReturn(receiver: R, block: suspend R.() -> T): Any? {
        val result: Result<T> = try {
            val value = block.startCoroutineUninterceptedOrReturn(receiver, this)
            if (value === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            @Suppress("UNCHECKED_CAST")
            Result.success(value as T)
        } catch (error: Throwable) {
            Result.failure(error)
        }
        inPlace = true
        resumeWith(result)
        inPlace = false
        if (!completedInPlace) return COROUTINE_SUSPENDED
        return outcome!!.getOrThrow()
    }
}

/** Runs in the caller's dispatcher with its own thread-context elements; the caller's are back when it resumes. */
internal class UndispatchedContextCoroutine<T>(context: CoroutineContext, uCont: Continuation<T>) :
    SameContextCoroutine<T>(context, uCont) {
    // Resumes through the caller's dispatcher, so the block's thread context is restored first.
    override fun resumeCaller(result: Result<T>) = uCont.intercepted().resumeWith(result)
}

/** Runs in another dispatcher; the caller either gets the result at once or is resumed in its own. */
internal class DispatchingContextCoroutine<T>(context: CoroutineContext, uCont: Continuation<T>) :
    SameContextCoroutine<T>(context, uCont) {
    // 0 undecided, 1 the caller suspended, 2 the block ended first.
    private val decision = AtomicInteger(0)

    override fun afterCompletion(state: Any?) = afterResume(state)

    override fun afterResume(state: Any?) {
        if (decision.compareAndSet(0, 2)) return
        uCont.intercepted().resumeWith(outcome!!)
    }

    fun resultOrSuspended(): Any? {
        if (decision.compareAndSet(0, 1)) return COROUTINE_SUSPENDED
        return outcome!!.getOrThrow()
    }
}

/** Starts the block through its dispatcher; it does not run when the job is cancelled first. */
internal fun <R, T> (suspend R.() -> T).startCancellable(receiver: R, completion: Continuation<T>) =
    CoroutineStart.DEFAULT(this, receiver, completion)

/** Installs the context's thread-context elements on this thread; returns what restores them. */
internal fun enterThreadContext(context: CoroutineContext, countOrElement: Any?): Any? {
    val states = ArrayList<Pair<ThreadContextElement<Any?>, Any?>>()
    context.fold(Unit) { _, element ->
        @Suppress("UNCHECKED_CAST")
        if (element is ThreadContextElement<*>) {
            val contextElement = element as ThreadContextElement<Any?>
            states += contextElement to contextElement.updateThreadContext(context)
        }
    }
    return states
}

/** Restores what [enterThreadContext] replaced, last installed first. */
internal fun exitThreadContext(context: CoroutineContext, oldState: Any?) {
    @Suppress("UNCHECKED_CAST")
    (oldState as List<Pair<ThreadContextElement<Any?>, Any?>>).asReversed().forEach { (element, state) ->
        element.restoreThreadContext(context, state)
    }
}
