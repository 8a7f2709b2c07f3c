/*
 * Checks the coroutine helpers launchCoroutine, launchAsync, withContextScope, the flow helpers,
 * DEFAULT_CONCURRENCY with SystemProps.intProperty, collectIterable and ThrowingCollector against
 * kotlinx.coroutines behaviour. Most tests run inside runBlocking and nest a second runBlocking
 * where an exception has to be caught with assertThrows. The Named context element and its Key
 * write a name into the value thread-local while a coroutine runs. The tests use it to show that
 * withContextScope installs and restores thread context on return, on a throw and across a
 * suspension.
 */
package unnamed

import java.io.IOException
import java.util.concurrent.Executors
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CoroutinesTest {
    /**
     * Thread-local set by Named; the tests compare it before and after withContextScope to see
     * that it is restored.
     */
    private val value = ThreadLocal<String?>()

    /** Puts a name into [value] while a coroutine with it runs. */
    private inner class Named(val name: String) : AbstractCoroutineContextElement(Key), ThreadContextElement<String?> {
        // Returns the thread's previous value as the oldState that restoreThreadContext later
        // writes back.
        override fun updateThreadContext(context: CoroutineContext): String? = value.get().also { value.set(name) }
        override fun restoreThreadContext(context: CoroutineContext, oldState: String?) = value.set(oldState)
    }

    /**
     * Single key shared by every Named element, so a context holds at most one name.
     */
    private object Key : CoroutineContext.Key<Named>

    @Test
    fun launchCoroutineDeliversItsResultAndStartsLazilyWhenAwaited() = runBlocking {
        /**
         * An eager launch delivers the block's result through await.
         */
        assertEquals(42, launchCoroutine { 42 }.await())
        var ran = false
        val lazy = launchCoroutine(start = CoroutineStart.LAZY) { ran = true; 7 }
        /**
         * yield gives other coroutines a turn, yet a LAZY coroutine still has not run because
         * nothing has started it.
         */
        yield()
        assertFalse(ran)
        assertEquals(7, lazy.await())
        /**
         * After await, getCompleted returns the same result without suspending.
         */
        assertEquals(7, lazy.getCompleted())
    }

    @Test
    fun launchCoroutineFailureAndCancellationReachTheParentAsKotlinxDoes() = runBlocking {
        val parent = Job()
        // Unconfined runs the block at once in the caller's thread, so it has already failed
        // before await is called.
        val failed = CoroutineScope(parent + Dispatchers.Unconfined).launchCoroutine { throw IOException("x") }
        assertThrows(IOException::class.java) { runBlocking { failed.await() } }
        // The plain Job parent is cancelled by its child's failure, as with kotlinx launch.
        assertTrue(parent.isCancelled)

        val survivor = Job()
        val cancelled = CoroutineScope(survivor + Dispatchers.Unconfined).launchCoroutine { delay(10_000) }
        // Cancelling only the child is not a failure, so the survivor parent stays active.
        cancelled.cancel()
        assertThrows(CancellationException::class.java) { runBlocking { cancelled.await() } }
        assertFalse(survivor.isCancelled)
        // No dispatcher is given here, so the child runs on Dispatchers.Default. Cancelling the
        // parent then cancels it.
        val child = CoroutineScope(survivor).launchCoroutine { delay(10_000) }
        survivor.cancel()
        child.join()
        assertTrue(child.isCancelled)
    }

    @Test
    fun launchAsyncRunsLazilyAndHandsUncaughtFailuresToTheHandler() = runBlocking {
        var ran = false
        // A LAZY launchAsync does not run on yield, only once join starts it.
        val lazy = launchAsync(start = CoroutineStart.LAZY) { ran = true }
        yield()
        assertFalse(ran)
        lazy.join()
        assertTrue(ran)

        var handled: Throwable? = null
        val handler = CoroutineExceptionHandler { _, error -> handled = error }
        // Under a SupervisorJob the failure does not cancel a parent, so it goes to the
        // CoroutineExceptionHandler in the scope.
        CoroutineScope(SupervisorJob() + handler).launchAsync { throw IOException("lost") }.join()
        assertEquals("lost", handled!!.message)
    }

    @Test
    fun withContextScopeRunsInPlaceWithItsThreadContextOrInAnotherDispatcher() = runBlocking {
        val caller = Thread.currentThread()
        // With an empty context the block runs in place, on the caller's thread.
        assertSame(caller, withContextScope(EmptyCoroutineContext) { Thread.currentThread() })

        value.set("outer")
        // Named sets "inner" on the caller's own thread, and "outer" comes back on return (294),
        // after a throw (295-296) and after a suspending delay (297-298).
        assertEquals("inner" to caller, withContextScope(Named("inner")) { value.get() to Thread.currentThread() })
        assertEquals("outer", value.get())
        assertThrows(IOException::class.java) { runBlocking { withContextScope(Named("inner")) { throw IOException() } } }
        assertEquals("outer", value.get())
        assertEquals("inner", withContextScope(Named("inner")) { delay(10); value.get() })
        assertEquals("outer", value.get())

        val executor = Executors.newSingleThreadExecutor()
        try {
            // With another dispatcher the block runs on the executor's thread, and the caller
            // continues on its own thread afterwards.
            val worker = withContextScope(executor.asCoroutineDispatcher()) { delay(10); Thread.currentThread() }
            assertTrue(worker !== caller)
            assertSame(caller, Thread.currentThread())
        } finally {
            executor.shutdown()
        }

        var childDone = false
        // withContextScope waits for coroutines launched inside it, so the child has finished by
        // the time it returns.
        withContextScope(Named("children")) { launch { delay(20); childDone = true } }
        assertTrue(childDone)

        var ran = false
        assertThrows(CancellationException::class.java) {
            // A context carrying an already cancelled Job throws CancellationException without
            // running the block.
            runBlocking { withContextScope(Job().apply { cancel() }) { ran = true } }
        }
        assertFalse(ran)
    }

    @Test
    fun transformAndProduceFlowRunOnEachUpstreamValue() = runBlocking {
        // transform maps each upstream value to exactly one output.
        assertEquals(listOf(2, 4), flowOf(1, 2).transform { it * 2 }.toList())
        // produceFlow can emit any number of values for each input, here two per value.
        assertEquals(listOf("1", "1", "2", "2"), flowOf(1, 2).produceFlow<Int, String> { emit("$it"); emit("$it") }.toList())
    }

    @Test
    fun defaultConcurrencyComesFromItsPropertyWithinRange() {
        assertEquals(16, DEFAULT_CONCURRENCY)
        val name = "unnamed.test.concurrency"
        // With the property unset, the default 4 is returned.
        assertEquals(4, SystemProps.intProperty(name, 4, 1, 10))
        // In-range "7" is used as it is. Out-of-range "0" and "11" and non-numeric "x" all fall
        // back to the default 4 rather than being clamped to 1 or 10.
        for ((set, expected) in listOf("7" to 7, "0" to 4, "11" to 4, "x" to 4)) {
            System.setProperty(name, set)
            assertEquals(expected, SystemProps.intProperty(name, 4, 1, 10))
        }
        // Clears the system-wide property so later tests start with it unset.
        System.clearProperty(name)
    }

    @Test
    fun collectIterableEmitsAllAndCancelsTheChannelWithTheCause() = runBlocking {
        val seen = mutableListOf<Int>()
        // A closed channel with 1 and 2 buffered is read to the end, so both values are emitted.
        val channel = Channel<Int>(3).apply { send(1); send(2); close() }
        collectIterableUnit(FlowCollector { seen += it }, channel)
        assertEquals(listOf(1, 2), seen)

        val failing = Channel<Int>(3).apply { send(1); send(2) }
        assertThrows(IOException::class.java) {
            // When emit throws and closeSource is true, the channel is cancelled and can no longer
            // be received from.
            runBlocking { collectIterable(FlowCollector<Int> { throw IOException("emit") }, failing, closeSource = true) }
        }
        assertTrue(failing.isClosedForReceive)
        val kept = Channel<Int>(3).apply { send(1) }
        assertThrows(IOException::class.java) {
            // With closeSource false the same failure leaves the channel open.
            runBlocking { collectIterable(FlowCollector<Int> { throw IOException("emit") }, kept, closeSource = false) }
        }
        assertFalse(kept.isClosedForReceive)
    }

    @Test
    fun throwingCollectorRethrowsItsThrowableUnchanged() {
        val error = IOException("stored")
        val collector = ThrowingCollector(error)
        // emit throws the stored exception itself, the same instance, not a wrapper.
        assertSame(error, assertThrows(IOException::class.java) { runBlocking { (collector as FlowCollector<Any?>).emit(1) } })
    }
}
