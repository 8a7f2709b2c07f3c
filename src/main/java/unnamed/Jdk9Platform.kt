/*
 * Implements the platform TLS hooks with the application-protocol (ALPN) API that SSLSocket has
 * had since Java 9. configureTlsExtensions writes the offered protocol names into the socket's
 * parameters before the handshake, and getSelectedProtocol reads back the negotiated one
 * afterwards. buildIfSupported returns an instance only when the runtime check in the companion
 * passes.
 */
package unnamed

import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Protocol
import okhttp3.internal.platform.Platform

/**
 * Platform implementation that uses the ALPN support built into [SSLSocket] on JDK 9+.
 */
open class Jdk9Platform : Platform() {
    override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
        return try {
            val protocol = sslSocket.getApplicationProtocol()
            // Null and an empty string both mean no protocol was negotiated, and both become null.
            if (protocol == null || protocol == "") null else protocol
        } catch (ignored: UnsupportedOperationException) {
            // A socket without ALPN support throws this and is treated as having no selected
            // protocol.
            null
        }
    }

    override fun configureTlsExtensions(
        sslSocket: SSLSocket,
        hostname: String?,
        protocols: List<Protocol>,
    ) {
        val sslParameters = sslSocket.getSSLParameters()
        // The names come from the protocol list through alpnProtocolNames; hostname is not used
        // here.
        val names = Platform.alpnProtocolNames(protocols).toTypedArray<String?>()
        sslParameters.setApplicationProtocols(names)

        // getSSLParameters returns a copy, so the change only takes effect once it is set back on
        // the socket.
        sslSocket.setSSLParameters(sslParameters)
    }

    override fun trustManager(sslSocketFactory: SSLSocketFactory): X509TrustManager {
        throw UnsupportedOperationException("clientBuilder.sslSocketFactory(SSLSocketFactory) not supported on JDK 9+")
    }

    companion object {
        fun buildIfSupported(): Jdk9Platform? {
            return if (isSupported()) {
                Jdk9Platform()
            } else {
                null
            }
        }

        fun isSupported(): Boolean {
            return supportsAlpn
        }

        private val supportsAlpn: Boolean

        init {
            val versionString = System.getProperty("java.specification.version")
            // A value such as "1.8" yields null and falls through to the method probe, while "11"
            // gives 11 and passes the check.
            val version = versionString?.toIntOrNull()

            // Without a numeric version, probe for the JDK 9 ALPN method instead.
            supportsAlpn = if (version != null) {
                version >= 9
            } else {
                try {
                    SSLSocket::class.java.getMethod("getApplicationProtocol")
                    true
                } catch (ignored: NoSuchMethodException) {
                    false
                }
            }
        }
    }
}
