/*
 * Runs real TLS handshakes over loopback to check how Jdk9Platform and AndroidPlatform set up and
 * read ALPN. They are also checked for socket adapters, the cleartext policy, certificate chain
 * cleaning and platform detection. Every test shares one CA: the server side uses the SunJSSE
 * provider with a localhost certificate, and the client trusts only that root. connect() opens a
 * listener on a free port and accepts a single handshake on a background thread. handshake()
 * finishes the client side and waits for the server to finish, so a server failure surfaces in the
 * test.
 */
package unnamed

import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import okhttp3.Protocol
import okhttp3.internal.platform.android.Android10SocketAdapter
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

/**
 * ALPN over a real TLS handshake on loopback. Robolectric makes Conscrypt the default TLS provider,
 * as on Android; JDK 9 sockets are had with it off, or from SunJSSE by name.
 */
@RunWith(RobolectricTestRunner::class)
class TlsPlatformsTest {
    /**
     * Self-signed CA with path length 0, so it can sign the localhost leaf directly but no
     * intermediate.
     */
    private val root = HeldCertificate.Builder().certificateAuthority(0).build()
    private val localhost = HeldCertificate.Builder().commonName("localhost").addSubjectAlternativeName("localhost").signedBy(root).build()
    /**
     * The server presents the leaf followed by the root.
     */
    private val server = HandshakeCertificates.Builder().heldCertificate(localhost, root.certificate).build()
    private val client = HandshakeCertificates.Builder().addTrustedCertificate(root.certificate).build()
    /**
     * Runs the single accept for each connection; after each test shutdownNow discards it.
     */
    private val executor = Executors.newSingleThreadExecutor()

    @After
    fun stop() = executor.shutdownNow().let { }

    /** Accepts one handshake, offering the given protocols, and connects a client socket to it. */
    private fun connect(context: SSLContext, vararg serverProtocols: String): Pair<SSLSocket, Future<*>> {
        // The server always uses SunJSSE by name, whatever provider the client's context comes
        // from.
        val jdkServer = SSLContext.getInstance("TLS", "SunJSSE").apply { init(arrayOf(server.keyManager), null, null) }
        // Port 0 lets the system pick a free port, which the client reads back from localPort.
        val listener = jdkServer.serverSocketFactory.createServerSocket(0) as SSLServerSocket
        // Only the given protocols are offered; with none, the server does no ALPN.
        listener.sslParameters = listener.sslParameters.apply { applicationProtocols = arrayOf(*serverProtocols) }
        val accepted = executor.submit {
            // After its handshake the server reads one byte, so it stays open until the client
            // writes.
            listener.use { (it.accept() as SSLSocket).use { socket -> socket.startHandshake(); socket.inputStream.read() } }
        }
        return context.socketFactory.createSocket("localhost", listener.localPort) as SSLSocket to accepted
    }

    private fun handshake(socket: SSLSocket, accepted: Future<*>) {
        socket.startHandshake()
        // The byte unblocks the server's read, and get() then rethrows any server-side failure.
        socket.outputStream.write(0)
        accepted.get()
        socket.close()
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    fun jdk9PlatformNegotiatesAlpn() {
        // With Conscrypt off, JDK sockets are in use, so this platform is available.
        val platform = Jdk9Platform.buildIfSupported()!!
        val (socket, accepted) = connect(client.sslContext(), "http/1.1")
        platform.configureTlsExtensions(socket, "localhost", listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
        // Protocol.HTTP_2 and HTTP_1_1 are offered by their ALPN names "h2" and "http/1.1".
        assertArrayEquals(arrayOf("h2", "http/1.1"), socket.sslParameters.applicationProtocols)
        handshake(socket, accepted)
        // The server offers only http/1.1, so that is what both sides agree on.
        assertEquals("http/1.1", platform.getSelectedProtocol(socket))

        val (plain, plainAccepted) = connect(client.sslContext())
        handshake(plain, plainAccepted)
        // With no ALPN from the server, no protocol is selected.
        assertNull(platform.getSelectedProtocol(plain))
        // This platform throws when asked to pull a trust manager out of a socket factory.
        assertThrows(UnsupportedOperationException::class.java) { platform.trustManager(client.sslSocketFactory()) }
    }

    @Test
    fun androidPlatformUsesTheAdapterThatMatchesTheSocket() {
        // Here Conscrypt is the default provider, so the client context gives Conscrypt sockets.
        val platform = AndroidPlatform()
        val (socket, accepted) = connect(client.sslContext(), "h2", "http/1.1")
        platform.configureTlsExtensions(socket, "localhost", listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
        handshake(socket, accepted)
        // Both sides offer h2, and h2 is selected.
        assertEquals("h2", platform.getSelectedProtocol(socket))

        // A socket class that no adapter matches gets no TLS extensions.
        val jdk = SSLContext.getInstance("TLS", "SunJSSE").apply { init(null, arrayOf(client.trustManager), SecureRandom()) }
        val (custom, customAccepted) = connect(jdk, "h2")
        platform.configureTlsExtensions(custom, "localhost", listOf(Protocol.HTTP_2))
        handshake(custom, customAccepted)
        assertNull(platform.getSelectedProtocol(custom))
        // No trust manager can be pulled from the socket factory, so the result is null.
        assertNull(platform.trustManager(client.sslSocketFactory()))
    }

    @Test
    fun androidPlatformOnAnAndroidRuntimeHasAnAdapterForThePlatformsOwnSockets() {
        // Loads okhttp's Platform and AndroidPlatform's companion while the runtime is still the JVM.
        assertFalse(AndroidPlatform.isSdk29OrLater())
        // The JVM-wide vm name is saved and put back in finally, so later tests still see the JVM.
        val vmName = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        try {
            // Reads the private socketAdapters list of an AndroidPlatform built while the runtime
            // reports Dalvik.
            val adapters = AndroidPlatform::class.java.getDeclaredField("socketAdapters").apply { isAccessible = true }.get(AndroidPlatform())
            assertTrue((adapters as List<*>).any { it is Android10SocketAdapter })
        } finally {
            System.setProperty("java.vm.name", vmName)
        }
    }

    @Test
    fun androidPlatformAsksTheSecurityPolicyAndCleansChains() {
        val platform = AndroidPlatform()
        // The default security policy permits cleartext to any host.
        assertTrue(platform.isCleartextTrafficPermitted("example.com"))
        val policy = libcore.net.NetworkSecurityPolicy.getInstance()
        // A policy that forbids cleartext only to secure.example; the original instance is
        // restored in finally.
        libcore.net.NetworkSecurityPolicy.setInstance(object : libcore.net.NetworkSecurityPolicy() {
            override fun isCleartextTrafficPermitted() = false
            override fun isCleartextTrafficPermitted(hostname: String) = hostname != "secure.example"
            override fun isCertificateTransparencyVerificationRequired(hostname: String) = false
        })
        try {
            assertFalse(platform.isCleartextTrafficPermitted("secure.example"))
            assertTrue(platform.isCleartextTrafficPermitted("example.com"))
        } finally {
            libcore.net.NetworkSecurityPolicy.setInstance(policy)
        }

        val cleaner = platform.buildCertificateChainCleaner(client.trustManager)
        // The chain cleaner extends a chain holding only the leaf up to the trusted root.
        assertEquals(listOf<X509Certificate>(localhost.certificate, root.certificate), cleaner.clean(listOf(localhost.certificate), "localhost"))
        assertFalse(AndroidPlatform.isSdk29OrLater())
        // This runtime is not SDK 29 or later, and buildIfSupported returns null here.
        assertNull(AndroidPlatform.buildIfSupported())
    }
}
