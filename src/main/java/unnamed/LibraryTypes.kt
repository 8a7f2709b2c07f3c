package unnamed

import java.security.cert.X509Certificate

interface IssuerResolver {
    fun findIssuer(certificate: X509Certificate): X509Certificate?
}

interface LogSink {
    fun debug(tag: String, message: String)

    fun error(tag: String, message: String, throwable: Throwable?)
}

/** Receives a line for each operation of an AtomicRef. */
interface Tracer {
    fun append(event: String)

    object None : Tracer {
        override fun append(event: String) = Unit
    }
}

/** Receives a line for each operation of a LoggingAtomicBoolean. */
interface Logger {
    fun log(event: String)

    object NoOpTracer : Logger {
        override fun log(event: String) = Unit
    }
}

interface FunctionBundle<out K : Any, out F : Function3<*, *, *, *>?> {
    val key: K
    val first: F
    val second: F?
    val third: F
}

private val nullFunction: Function3<Any?, Any?, Any?, Any?> = { _, _, _ -> null }

/** A function of three arguments that returns null. */
@Suppress("UNCHECKED_CAST")
fun <F> defaultThirdFunction(): F = nullFunction as F

abstract class CoreTask

abstract class AbstractSocketHandler

interface SocketHandlerMarker
