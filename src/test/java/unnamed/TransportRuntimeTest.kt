/*
 * Exercises TransportRuntime under Robolectric: the static initialize path must build one
 * component and runtime and ignore later calls, send must stamp an event with both clocks and
 * schedule it through the event store at the event's priority, and createScheduledEvent must wrap
 * a descriptor in an event bound to the runtime. Only the first test touches the shared static
 * component, and it clears it first so its outcome does not depend on test order.
 */
package unnamed

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TransportRuntimeTest {
    @Test
    fun initializeBuildsTheRuntimeOnce() {
        TransportRuntime.component = null
        // Right after the reset, getInstance must throw IllegalStateException with exactly this
        // message.
        assertEquals("Not initialized!", assertThrows(IllegalStateException::class.java) { TransportRuntime.getInstance() }.message)
        val application = RuntimeEnvironment.getApplication()
        TransportRuntime.initialize(application)
        val component = TransportRuntime.component as DaggerTransportComponent
        val runtime = TransportRuntime.getInstance()
        // A second initialize with another context must leave the first runtime and component in
        // place.
        TransportRuntime.initialize(application.createDeviceProtectedStorageContext())
        assertSame(runtime, TransportRuntime.getInstance())
        assertSame(application, component.applicationContext)
        assertTrue(component.initialized)
        assertTrue(runtime.eventStore is InMemoryEventStore)
        assertTrue(runtime.wallClock.getTime() > 1_600_000_000_000L)
    }

    @Test
    fun sendStampsTheRequestAndSchedulesItWithTheEventsPriority() {
        // wall++ returns the old value, so the first stamp is 1_000.
        var wall = 1_000L
        val store = InMemoryEventStore()
        val runtime = TransportRuntime({ wall++ }, { 5L }, store, SchedulerConfig()) {}
        val context = TransportContextBuilder.builder().setBackendName("logs").setExtras(byteArrayOf(9)).build()
        var answered: Array<Exception?>? = null
        // The answer goes into a one-element array so a null error can be told apart from no
        // callback at all.
        runtime.send(EventInput(context, "crash", Event(priority = 2, code = 7), Encoding.of("json"), byteArrayOf(1, 2))) { answered = arrayOf(it) }
        val (scheduledContext, request) = store.scheduled.single()
        // The built context had no priority, so 2 must come from the Event.
        assertEquals(2, scheduledContext.priority)
        assertEquals("logs", scheduledContext.backendName)
        assertEquals(1_000L, request.eventMillis)
        assertEquals(5L, request.uptimeMillis)
        assertEquals("crash", request.transportName)
        assertEquals(7, request.code)
        assertEquals(Encoding.of("json"), request.encodedPayload.encoding)
        assertArrayEquals(byteArrayOf(1, 2), request.encodedPayload.bytes)
        assertNull(answered!!.single())
    }

    @Test
    fun createScheduledEventCarriesTheDescriptor() {
        val runtime = TransportRuntime({ 0L }, { 0L }, InMemoryEventStore(), SchedulerConfig()) {}
        // Without EncodingProvider, the descriptor must get only the proto encoding.
        val plain = object : EventDescriptor {
            override fun getName() = "metrics"
            override fun getExtras() = byteArrayOf(3)
        }
        val event = runtime.createScheduledEvent(plain)
        assertEquals(setOf(Encoding.of("proto")), event.encodings)
        assertEquals("metrics", event.transportContext.backendName)
        assertArrayEquals(byteArrayOf(3), event.transportContext.extras)
        assertSame(runtime, event.transportInternal)
        val encoded = object : EventDescriptor, EncodingProvider {
            override fun getName() = "metrics"
            override fun getExtras(): ByteArray? = null
            override fun getEncodings() = setOf(Encoding.of("json"), Encoding.of("proto"))
        }
        assertEquals(setOf(Encoding.of("json"), Encoding.of("proto")), runtime.createScheduledEvent(encoded).encodings)
    }
}
