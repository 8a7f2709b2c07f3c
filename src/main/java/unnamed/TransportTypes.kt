/*
 * Defines the types of an event transport: sending and scheduling interfaces with their callbacks,
 * builders for transport contexts and event requests, an in-memory store, and a component that
 * holds one TransportRuntime. The runtime gets a wall clock, an uptime clock, the store, a config
 * and an initializer. InMemoryEventStore records each scheduled request and reports success at
 * once, so callers are answered before schedule returns.
 */
package unnamed

import android.content.Context
import android.os.SystemClock

/** Sends events to their backend. */
interface TransportInternal {
    fun send(input: EventInput, callback: TransportCallback)
}

/** Answers whether an event was scheduled; error is null when it was. */
fun interface TransportCallback {
    fun onSchedule(error: Exception?)
}

fun interface Clock {
    fun getTime(): Long
}

fun interface ComponentInitializer {
    fun initialize()
}

/** How scheduled events are uploaded; this runtime keeps it for the scheduler. */
class SchedulerConfig

/** Keeps the requests scheduled for each transport context. */
interface EventStore {
    fun schedule(context: TransportContext, request: EventRequest, callback: TransportCallback)
}

/** An event store in memory: it keeps every scheduled request, in order, and answers at once. */
class InMemoryEventStore : EventStore {
    /**
     * Pairs are appended in the order schedule was called; nothing here removes them.
     */
    val scheduled: MutableList<Pair<TransportContext, EventRequest>> = mutableListOf()

    /**
     * The lock covers both the append and the callback, so the callback runs while the store is
     * still locked.
     */
    @Synchronized
    override fun schedule(context: TransportContext, request: EventRequest, callback: TransportCallback) {
        scheduled += context to request
        // A null error means success, so every request scheduled here counts as scheduled.
        callback.onSchedule(null)
    }
}

interface TransportComponent {
    fun getTransportRuntime(): TransportRuntime
}

/** Builds the one TransportRuntime of the process, with its clocks, store and config. */
class DaggerTransportComponent private constructor(context: Context) : TransportComponent {
    /**
     * Falls back to the given context when it has no application context.
     */
    val applicationContext: Context = context.applicationContext ?: context
    /**
     * Becomes true only if the runtime calls the initializer passed last below.
     */
    var initialized = false
        private set
    /**
     * Event times come from the wall clock, and uptimes from elapsedRealtime, which counts deep
     * sleep and ignores changes to the wall clock.
     */
    private val runtime = TransportRuntime(
        { System.currentTimeMillis() },
        { SystemClock.elapsedRealtime() },
        InMemoryEventStore(),
        SchedulerConfig(),
        { initialized = true },
    )

    override fun getTransportRuntime(): TransportRuntime = runtime

    class Builder {
        private var context: Context? = null

        fun setApplicationContext(context: Context): Builder = apply { this.context = context }

        /**
         * Throws IllegalStateException when setApplicationContext was never called.
         */
        fun build(): TransportComponent = DaggerTransportComponent(checkNotNull(context) { "applicationContext not set" })
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}

object Checks {
    @JvmStatic
    fun fail(message: String): Nothing = throw IllegalStateException(message)
}

/**
 * As a data class, two encodings with the same name are equal, so a Set<Encoding> keeps each name
 * once.
 */
data class Encoding(val name: String) {
    companion object {
        @JvmStatic
        fun of(name: String): Encoding = Encoding(name)
    }
}

/** Describes a kind of event: the backend it goes to and the extras it carries. */
interface EventDescriptor {
    fun getName(): String

    fun getExtras(): ByteArray?
}

/** A descriptor that names its own encodings. */
interface EncodingProvider {
    fun getEncodings(): Set<Encoding>
}

class Event(val priority: Int, val code: Int?)

class EventInput(
    val transportContext: TransportContext,
    val transportName: String,
    val event: Event,
    val encoding: Encoding,
    val payload: ByteArray,
)

class TransportContext(val backendName: String, val extras: ByteArray?, val priority: Int) {
    /**
     * The new context holds the same extras array as this one, so the two share it.
     */
    fun withPriority(priority: Int): TransportContext = TransportContext(backendName, extras, priority)
}

class TransportContextBuilder private constructor() {
    private var backendName: String? = null
    private var extras: ByteArray? = null

    fun setBackendName(name: String): TransportContextBuilder = apply { backendName = name }

    fun setExtras(extras: ByteArray?): TransportContextBuilder = apply { this.extras = extras }

    /**
     * Only the backend name is required; extras may stay null, and priority starts at 0 until
     * withPriority replaces it.
     */
    fun build(): TransportContext = TransportContext(checkNotNull(backendName) { "backendName not set" }, extras, 0)

    companion object {
        @JvmStatic
        fun builder(): TransportContextBuilder = TransportContextBuilder()
    }
}

class EventEncoding(val encoding: Encoding, val bytes: ByteArray)

class EventRequest(
    val eventMillis: Long,
    val uptimeMillis: Long,
    val transportName: String,
    val encodedPayload: EventEncoding,
    val code: Int?,
) {
    class Builder {
        private var eventMillis = 0L
        private var uptimeMillis = 0L
        private var transportName: String? = null
        private var encodedPayload: EventEncoding? = null
        private var code: Int? = null

        fun setEventMillis(millis: Long): Builder = apply { eventMillis = millis }

        fun setUptimeMillis(millis: Long): Builder = apply { uptimeMillis = millis }

        fun setTransportName(name: String): Builder = apply { transportName = name }

        fun setEncodedPayload(payload: EventEncoding): Builder = apply { encodedPayload = payload }

        fun setCode(code: Int?): Builder = apply { this.code = code }

        /**
         * If never set, the times stay 0 and the code null, but a missing transportName or
         * encodedPayload throws IllegalStateException.
         */
        fun build(): EventRequest = EventRequest(
            eventMillis,
            uptimeMillis,
            checkNotNull(transportName) { "transportName not set" },
            checkNotNull(encodedPayload) { "encodedPayload not set" },
            code,
        )
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}

/** What a transport for one kind of event is made of. */
abstract class ScheduledEventBase(
    val encodings: Set<Encoding>,
    val transportContext: TransportContext,
    val transportInternal: TransportInternal,
)

/**
 * Adds nothing to the base class.
 */
class ScheduledEvent(encodings: Set<Encoding>, transportContext: TransportContext, transportInternal: TransportInternal) :
    ScheduledEventBase(encodings, transportContext, transportInternal)
