package unnamed

import okhttp3.internal.platform.android.Android10SocketAdapter
import okhttp3.internal.platform.android.AndroidSocketAdapter
import okhttp3.internal.platform.android.BouncyCastleSocketAdapter
import okhttp3.internal.platform.android.ConscryptSocketAdapter
import okhttp3.internal.platform.android.DeferredSocketAdapter
import okhttp3.internal.platform.android.SocketAdapter

/** The platform's own sockets through API 29's SSLSockets, or null off Android or below API 29. */
object ConscryptAdapterFactory {
    fun createAdapter(): SocketAdapter? = Android10SocketAdapter.buildIfSupported()
}

/** Sockets of the Google Play services provider package. */
object SocketAdapterProvider {
    fun packageName(): DeferredSocketAdapter.Factory = AndroidSocketAdapter.playProviderFactory
}

/** Sockets of a bundled Conscrypt. */
object SocketAdapterFactory {
    fun createAdapter(): DeferredSocketAdapter.Factory = ConscryptSocketAdapter.factory
}

/** Sockets of BouncyCastle's JSSE provider. */
object SocketAdapterLookup {
    fun createAdapter(): DeferredSocketAdapter.Factory = BouncyCastleSocketAdapter.factory
}
