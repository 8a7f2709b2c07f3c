/*
 * Routes TLS socket work to the right adapter on Android devices at API level 29 or later. The
 * companion's buildIfSupported creates an instance only when supportsSdk29 holds. Construction
 * builds the candidate adapters and keeps those that report support. Extension setup, protocol
 * lookup and trust manager extraction each go to the first kept adapter that matches the socket or
 * factory, in list order, and do nothing or return null when none matches. Certificate chain
 * cleaning and the cleartext check do not use the adapters.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package unnamed

import android.os.Build
import android.security.NetworkSecurityPolicy
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Protocol
import okhttp3.internal.platform.Platform
import okhttp3.internal.platform.android.Android10SocketAdapter
import okhttp3.internal.platform.android.AndroidCertificateChainCleaner
import okhttp3.internal.platform.android.AndroidSocketAdapter
import okhttp3.internal.platform.android.BouncyCastleSocketAdapter
import okhttp3.internal.platform.android.ConscryptSocketAdapter
import okhttp3.internal.platform.android.DeferredSocketAdapter
import okhttp3.internal.platform.android.SocketAdapter
import okhttp3.internal.tls.CertificateChainCleaner

/**
 * Platform using Android API 29's APIs.
 *
 * Supports:
 *  * TrustManager extraction
 *  * Android [SSLSocket] customization
 */
class AndroidPlatform : Platform() {
    private val socketAdapters: List<SocketAdapter>

    init {
        // listOfNotNull drops a null from Android10SocketAdapter.buildIfSupported(), so the list
        // holds three or four entries.
        val potentiallyMatchingAdapters: List<SocketAdapter> = listOfNotNull(
            Android10SocketAdapter.buildIfSupported(),
            DeferredSocketAdapter(AndroidSocketAdapter.playProviderFactory),
            DeferredSocketAdapter(ConscryptSocketAdapter.factory),
            DeferredSocketAdapter(BouncyCastleSocketAdapter.factory)
        )

        // Support is checked once, here. The list order (Android 10, Play provider, Conscrypt,
        // Bouncy Castle) is the priority that every later find call follows.
        socketAdapters = potentiallyMatchingAdapters.filter { it.isSupported() }
    }

    /**
     * A null from AndroidCertificateChainCleaner.buildIfSupported means no Android-specific
     * cleaner, so the base Platform cleaner is used instead.
     */
    override fun buildCertificateChainCleaner(
        trustManager: X509TrustManager
    ): CertificateChainCleaner =
        AndroidCertificateChainCleaner.buildIfSupported(trustManager)
            ?: super.buildCertificateChainCleaner(trustManager)

    override fun configureTlsExtensions(
        sslSocket: SSLSocket,
        hostname: String?,
        protocols: List<Protocol>
    ) {
        // No TLS extensions if the socket class is custom.
        socketAdapters.find { it.matchesSocket(sslSocket) }
            ?.configureTlsExtensions(sslSocket, hostname, protocols)
    }

    override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
        // No TLS extensions if the socket class is custom.
        return socketAdapters.find { it.matchesSocket(sslSocket) }?.getSelectedProtocol(sslSocket)
    }

    override fun isCleartextTrafficPermitted(hostname: String): Boolean {
        // Defers to the system network security policy for each host, so any per-domain cleartext
        // rules configured for the app apply here.
        return NetworkSecurityPolicy.getInstance()
            .isCleartextTrafficPermitted(hostname)
    }

    override fun trustManager(sslSocketFactory: SSLSocketFactory): X509TrustManager? =
        socketAdapters.find { it.matchesSocketFactory(sslSocketFactory) }
            ?.trustManager(sslSocketFactory)

    companion object {
        // Evaluated once when the companion is initialised; it is false off Android and below API
        // 29, which makes buildIfSupported return null.
        val supportsSdk29 = Platform.isAndroid && Build.VERSION.SDK_INT >= 29

        fun isSdk29OrLater() = supportsSdk29

        fun buildIfSupported(): Platform? {
            return when {
                isSdk29OrLater() -> AndroidPlatform()
                else -> null
            }
        }
    }
}
