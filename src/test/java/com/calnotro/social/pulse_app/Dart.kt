package com.calnotro.social.pulse_app

import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** What a channel call answered, as the Dart side sees it. */
class Reply : MethodChannel.Result {
    var answered = 0
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false

    override fun success(result: Any?) {
        answered++
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        answered++
        this.errorCode = errorCode
    }

    override fun notImplemented() {
        answered++
        notImplemented = true
    }
}

/** The events a Dart listener of an event channel received. */
class Events : EventChannel.EventSink {
    val received = mutableListOf<Any?>()

    override fun success(event: Any?) {
        received += event
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        received += "error:$errorCode"
    }

    override fun endOfStream() = Unit
}

/** Calls a channel of the activity's engine as Dart would, and lets the main looper run. */
fun MainActivity.call(channel: String, method: String, arguments: Any? = null): Reply {
    val reply = Reply()
    flutterEngine.dartExecutor.invokeMethod(channel, method, arguments, reply)
    idleMain()
    return reply
}

/** Runs the main looper until the reply came, for replies made on a worker thread. */
fun Reply.await(timeoutMs: Long = 10_000): Reply {
    val end = System.currentTimeMillis() + timeoutMs
    while (answered == 0 && System.currentTimeMillis() < end) {
        Thread.sleep(10)
        idleMain()
    }
    return this
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Starts MainActivity as the launcher does. FileProvider's roots and the video SimpleCache live in
 * statics, which outlive the per-test data folder of a Robolectric sandbox, so both are reset first.
 */
fun launch(): org.robolectric.android.controller.ActivityController<MainActivity> {
    androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
        .apply { isAccessible = true }
        .let { (it.get(null) as MutableMap<*, *>).clear() }
    unnamed.VideoCacheStore::class.java.getDeclaredField("cache").apply { isAccessible = true }.let { field ->
        (field.get(null) as androidx.media3.datasource.cache.SimpleCache?)?.release()
        field.set(null, null)
    }
    return org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** A local HTTPS server with the test certificate, which the test run trusts. */
fun httpsServer(port: Int = 0): okhttp3.mockwebserver.MockWebServer {
    val password = "changeit".toCharArray()
    val keys = java.security.KeyStore.getInstance("PKCS12").apply { load(Reply::class.java.getResourceAsStream("/tls/server.p12"), password) }
    val managers = javax.net.ssl.KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, password) }
    val context = javax.net.ssl.SSLContext.getInstance("TLS", "SunJSSE").apply { init(managers.keyManagers, null, null) }
    return okhttp3.mockwebserver.MockWebServer().apply {
        useHttps(context.socketFactory, false)
        start(port)
    }
}

fun sha256Hex(bytes: ByteArray): String =
    java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
