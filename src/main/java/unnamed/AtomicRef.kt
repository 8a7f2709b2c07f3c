/*
 * Holds one reference that is read and written through the shared FIELD_UPDATER on the volatile
 * field b. Each successful compareAndSet, each getAndSet and each write through value is appended
 * to the tracer. The append is skipped when trace is the Tracer.None instance.
 */
package unnamed

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

class AtomicRef(
    @Volatile @JvmField var b: Any?,
    val trace: Tracer,
) {
    fun compareAndSet(expect: Any?, update: Any?): Boolean {
        val result = FIELD_UPDATER.compareAndSet(this, expect, update)
        // A failed compare-and-set leaves b unchanged and is not traced.
        if (result) {
            if (trace !== Tracer.None) trace.append("CAS($expect, $update)")
        }
        return result
    }

    fun getAndSet(update: Any?): Any? {
        val previous = FIELD_UPDATER.getAndSet(this, update)
        if (trace !== Tracer.None) trace.append("getAndSet($update):$previous")
        return previous
    }

    /**
     * Reads are never traced; only the setter appends.
     */
    var value: Any?
        get() = b
        set(value) {
            b = value
            if (trace !== Tracer.None) trace.append("set($value)")
        }

    override fun toString(): String = b.toString()

    companion object {
        // The updater finds the field by its JVM name, so [b] has to keep that name.
        @Suppress("UNCHECKED_CAST")
        @JvmField
        val FIELD_UPDATER: AtomicReferenceFieldUpdater<AtomicRef, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(AtomicRef::class.java, Any::class.java, "b")
                as AtomicReferenceFieldUpdater<AtomicRef, Any?>
    }
}
