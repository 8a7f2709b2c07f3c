/*
 * Stores a boolean as an Int of 0 or 1 so an AtomicIntegerFieldUpdater can compare-and-set it.
 * Each successful compare-and-set and each set call is logged through the given logger, unless the
 * logger is Logger.NoOpTracer. Reads and set go straight to the volatile field.
 */
package unnamed

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

internal class LoggingAtomicBoolean(value: Boolean, private val logger: Logger) {
    // Looked up by name through the field updater below.
    @Volatile
    private var b: Int = if (value) 1 else 0

    fun compareAndSet(expect: Boolean, update:  Boolean): Boolean {
        // A failed compare-and-set is not logged, and its false result is returned unchanged.
        return valueUpdater.compareAndSet(this, if (expect) 1 else 0, if (update) 1 else 0).also {
            if(it && logger != Logger.NoOpTracer)
                logger.log("CAS($expect, $update)")
        }
    }


    fun get() = b != 0

    fun set(newValue: Boolean) {
        b = if (newValue) 1 else 0
        if (logger != Logger.NoOpTracer)
            logger.log("set($newValue)")
    }

    override fun toString() = get().toString()

    private companion object {
        val valueUpdater: AtomicIntegerFieldUpdater<LoggingAtomicBoolean> =
            AtomicIntegerFieldUpdater.newUpdater(LoggingAtomicBoolean::class.java, "b")
    }
}
