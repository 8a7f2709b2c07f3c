/*
 * Robolectric unit tests for small library classes: colour blending, the risky file checker,
 * network transport naming, certificate issuer lookup, FFT, logging, ordering, atomics, and the
 * throw helpers. Each test builds its object directly, feeds it chosen inputs and checks exact
 * outputs. Where shared state is touched (ShadowLog, MimeTypeMap, TestEnvironment.testOverride)
 * the test clears it first or puts it back afterwards.
 */
package unnamed

import android.graphics.Path
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import android.webkit.MimeTypeMap
import org.robolectric.RuntimeEnvironment
import com.paramsen.noise.NoiseNativeBridge
import java.io.IOException
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class LibraryPiecesTest {
    @Test
    fun colorUtilsBlendsInLinearLightAndClamps() {
        // sRGB 0.5 is about 0.214 in linear light, and converting back returns 0.5.
        assertEquals(0.214f, ColorUtils.srgbToLinear(0.5f), 0.001f)
        assertEquals(0.5f, ColorUtils.linearToSrgb(ColorUtils.srgbToLinear(0.5f)), 0.0001f)
        val black = 0xFF000000.toInt()
        val white = 0xFFFFFFFF.toInt()
        // Halfway between black and white in linear light is 0.5 linear, about 0.735 in sRGB, so
        // 0.735 * 255 is about 188, which is 0xBC per channel.
        assertEquals(0xFFBCBCBC.toInt(), ColorUtils.interpolateColor(0.5f, black, white))
        // Fractions below 0 and above 1 are clamped to the end colours.
        assertEquals(black, ColorUtils.interpolateColor(-1f, black, white))
        assertEquals(white, ColorUtils.interpolateColor(2f, black, white))
        // Alpha is interpolated too: from transparent 0 to opaque black, half of 255 gives 0x80,
        // and the colour channels stay 0.
        assertEquals(0x80000000.toInt(), ColorUtils.interpolateColor(0.5f, 0, black))
    }

    @Test
    fun riskyFileCheckerLooksAtNameTypeAndMappedType() {
        // Registers "xht" in the MIME map, so the third case can only be caught through the mapped
        // type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("xht", "application/xhtml+xml")
        // Surrounding spaces, a trailing dot and upper case do not hide the APK extension.
        assertTrue(RiskyFileChecker.isDangerous(" setup.APK. ", null))
        // A MIME type with different case and a charset parameter still counts as HTML.
        assertTrue(RiskyFileChecker.isDangerous("page", "Text/HTML; charset=utf-8"))
        assertTrue(RiskyFileChecker.isDangerous("page.xht", "application/octet-stream"))
        assertFalse(RiskyFileChecker.isDangerous("photo.jpg", "image/jpeg"))
        // A bare "apk" with no dot is not read as an extension.
        assertFalse(RiskyFileChecker.isDangerous("apk", null))
    }

    @Test
    fun networkTransportsNamesEachTransportOrNoneOrOther() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val transports = NetworkTransports(manager)
        // Builds capabilities with an optional INTERNET capability and the given transports.
        fun capabilities(internet: Boolean, vararg types: Int) = ShadowNetworkCapabilities.newInstance().also { caps ->
            if (internet) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            types.forEach { shadowOf(caps).addTransportType(it) }
        }
        assertEquals(listOf("none"), transports.transportsOf(null))
        // Without INTERNET the network counts as "none" even when it has a Wi-Fi transport.
        assertEquals(listOf("none"), transports.transportsOf(capabilities(false, NetworkCapabilities.TRANSPORT_WIFI)))
        // INTERNET with no known transport is named "other".
        assertEquals(listOf("other"), transports.transportsOf(capabilities(true)))
        val wifiVpn = capabilities(true, NetworkCapabilities.TRANSPORT_VPN, NetworkCapabilities.TRANSPORT_WIFI)
        // The output lists wifi before vpn even though VPN was added first.
        assertEquals(listOf("wifi", "vpn"), transports.transportsOf(wifiVpn))
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, wifiVpn)
        // currentTransports reads the capabilities of the active network.
        assertEquals(listOf("wifi", "vpn"), transports.currentTransports())
    }

    @Test
    fun certificateIssuerIndexFindsTheIssuerWhoseKeyVerifies() {
        val root = HeldCertificate.Builder().commonName("root").certificateAuthority(1).build()
        // The impostor has the same "root" subject but its own key, so only a signature check
        // tells it from the real root.
        val impostor = HeldCertificate.Builder().commonName("root").certificateAuthority(1).build()
        val leaf = HeldCertificate.Builder().commonName("leaf").signedBy(root).build()
        val index = CertificateIssuerIndex(impostor.certificate, root.certificate)
        assertEquals(root.certificate, index.findIssuer(leaf.certificate))
        // An index holding only the impostor finds no issuer for the leaf.
        assertNull(CertificateIssuerIndex(impostor.certificate).findIssuer(leaf.certificate))
        assertNull(index.findIssuer(HeldCertificate.Builder().commonName("x").build().certificate))
        // Indexes built from the same certificates are equal.
        assertEquals(index, CertificateIssuerIndex(impostor.certificate, root.certificate))
    }

    @Test
    fun fftProcessorTransformsRealAndComplexInputOrRefusesSizes() {
        FftProcessor.create(4).use { fft ->
            assertArrayEquals(floatArrayOf(10f, 0f, -2f, 2f, -2f, 0f), fft.fft(floatArrayOf(1f, 2f, 3f, 4f), FloatArray(6)), 1e-5f)
            ShadowLog.clear()
            // A destination of the same length as the source is refused with null, and the reason
            // is logged under the "Validation" tag.
            assertNull(fft.fft(FloatArray(4), FloatArray(4)))
            assertEquals("Cannot compute FFT, dst length must equal src length + 2", ShadowLog.getLogsForTag("Validation").single().msg)
        }
        FftProcessor(NoiseNativeBridge.imaginaryConfig(2), false).use { fft ->
            assertArrayEquals(floatArrayOf(4f, 6f, -2f, -2f), fft.fft(floatArrayOf(1f, 2f, 3f, 4f), FloatArray(4)), 1e-5f)
            // The real transform's src + 2 length is refused for complex input.
            assertNull(fft.fft(FloatArray(4), FloatArray(6)))
        }
    }

    @Test
    fun prefixedLoggerLogsErrorsAndDebugLinesUnderItsPrefixWhileEnabled() {
        ShadowLog.clear()
        // A disabled logger writes nothing, not even errors.
        PrefixedLogger(false).error("Net", "off", null)
        PrefixedLogger(false).debug("Net", "quiet")
        PrefixedLogger(true).error("Net", "down", IOException())
        PrefixedLogger(true).debug("Net", "up")
        // Enabled lines go under the tag with "AS/" in front, keeping ERROR and DEBUG levels.
        assertEquals(listOf("down", "up"), ShadowLog.getLogsForTag("AS/Net").map { it.msg })
        assertEquals(listOf(Log.ERROR, Log.DEBUG), ShadowLog.getLogsForTag("AS/Net").map { it.type })
    }

    @Test
    fun reverseNaturalOrderingSortsDescending() {
        assertEquals(listOf(3, 2, 1), listOf(1, 3, 2).sortedWith(ReverseNaturalOrdering.INSTANCE))
        val never = object : Comparable<Any> {
            override fun compareTo(other: Any): Int = throw AssertionError()
        }
        // Comparing an object with itself gives 0 without calling compareTo.
        assertEquals(0, ReverseNaturalOrdering.INSTANCE.compare(never, never))
        // A null argument throws NullPointerException.
        assertThrows(NullPointerException::class.java) { ReverseNaturalOrdering.INSTANCE.compare(null, 1) }
        // Reversing twice returns the same instance, and a single reverse sorts ascending.
        assertSame(ReverseNaturalOrdering.INSTANCE, ReverseNaturalOrdering.INSTANCE.reverse().reverse())
        assertTrue(ReverseNaturalOrdering.INSTANCE.reverse().compare(1, 2) < 0)
        assertEquals("Ordering.natural().reverse()", ReverseNaturalOrdering.INSTANCE.toString())
    }

    @Test
    fun atomicsRecordOnlyWhatChangedThem() {
        val lines = mutableListOf<String>()
        val ref = AtomicRef(null, object : Tracer {
            override fun append(event: String) { lines += event }
        })
        assertEquals("null", ref.toString())
        assertTrue(ref.compareAndSet(null, "a"))
        // A failed compareAndSet changes nothing and is not logged.
        assertFalse(ref.compareAndSet(null, "b"))
        assertEquals("a", ref.getAndSet("c"))
        ref.value = "d"
        // Only the successful CAS, the getAndSet with its old value, and the set are logged.
        assertEquals(listOf("CAS(null, a)", "getAndSet(c):a", "set(d)"), lines)

        val logged = mutableListOf<String>()
        val flag = LoggingAtomicBoolean(false, object : Logger {
            override fun log(event: String) { logged += event }
        })
        assertTrue(flag.compareAndSet(false, true))
        assertFalse(flag.compareAndSet(false, true))
        flag.set(false)
        assertEquals("false", flag.toString())
        // The boolean logs only its successful CAS and its set.
        assertEquals(listOf("CAS(false, true)", "set(false)"), logged)
    }

    @Test
    fun smallPiecesKeepTheirContracts() {
        val bundle = FunctionBundleImpl<String, Function3<Any?, Any?, Any?, Any?>>("k", { _, _, _ -> 1 })
        // With only the first function given, third returns null and second is null.
        assertNull(bundle.third(1, 2, 3))
        assertNull(bundle.second)

        val fill = FillShapeContent("f", ShapeData(), Path.FillType.EVEN_ODD, ColorKeyframes(), OpacityKeyframes(),
            PointKeyframes(), PointKeyframes(), TangentKeyframes(), TangentKeyframes(), false)
        val content = fill.createContent(DrawContext(), ContentTransform(), ContentOptions()) as FillContent
        assertSame(fill, content.fill)
        // Each createContent call builds a new FillContent that refers to the same fill.
        assertNotSame(content, fill.createContent(DrawContext(), ContentTransform(), ContentOptions()))

        assertFalse(TestEnvironment.isTestEnvironment())
        // testOverride is global state, so it is reset in finally even if the assertion fails.
        TestEnvironment.testOverride = true
        try {
            assertTrue(TestEnvironment.isTestEnvironment())
        } finally {
            TestEnvironment.testOverride = false
        }
        assertFalse(NoOpFeatureGate.isEnabled())
    }

    @Test
    fun throwHelpersBuildTheirMessages() {
        assertEquals("x", assertThrows(IllegalArgumentException::class.java) { ArgumentChecks.throwIllegalArgument("x") }.message)
        // A null message gives a NullPointerException instead of the IllegalArgumentException.
        assertThrows(NullPointerException::class.java) { ArgumentChecks.throwIllegalArgument(null) }
        val builder = StringBuilder("bad: ")
        assertEquals("bad: 7", assertThrows(IllegalArgumentException::class.java) { MessageThrower.appendAndThrow(builder, 7) }.message)
        // appendAndThrow leaves the appended value in the caller's builder.
        assertEquals("bad: 7", builder.toString())
        val cause = RuntimeException()
        // The message joins "at " and 3, and the given exception becomes the cause.
        val io = assertThrows(IOException::class.java) { IoExceptionThrower.throwIoExceptionWithCause("at ", 3, cause) }
        assertEquals("at 3", io.message)
        assertSame(cause, io.cause)
        // The four parts are joined in order with nothing between them.
        assertEquals("bad at 12x3", assertThrows(IOException::class.java) { IoThrower.throwIoException("bad at ", 12, "x", 3) }.message)
        val iterator = object : ReadOnlyListIterator() {
            override fun hasNext() = false
            override fun next(): Any = throw NoSuchElementException()
            override fun hasPrevious() = false
            override fun previous(): Any = throw NoSuchElementException()
            override fun nextIndex() = 0
            override fun previousIndex() = -1
            override fun remove() = throw UnsupportedOperationException()
        }
        // The read-only iterator refuses add and set even though the subclass defines only the
        // read methods.
        assertThrows(UnsupportedOperationException::class.java) { iterator.add(1) }
        assertThrows(UnsupportedOperationException::class.java) { iterator.set(1) }
    }
}
