/*
 * Exercises the "linkora/post-video" platform view. Each view is created through the engine's
 * platform views controller from a parameter map, given a surface by showSurface, and reports back
 * on its own channel "linkora/post-video/<id>", which awaitCall polls. Setup launches
 * MainActivity, registers Gallery under MediaStore's authority and binds PostVideoPlaybackService
 * to a directly created instance. The tests cover a staged local preview, a network source served
 * over HTTPS on port 443, and failures reported as playbackError or as a saveGallery error.
 */
package com.calnotro.social.pulse_app

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.Surface
import android.view.SurfaceView
import android.widget.FrameLayout
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.platform.PlatformView
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowSurfaceView

/**
 * The media is a short WAV, which needs no codec; the video servers' names resolve to a local server
 * through the test run's hosts file, and the gallery provider is a stand-in in the test.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner::class)
class PostVideoViewTest {
    /** The device's gallery: it keeps what is written into it. */
    class Gallery : ContentProvider() {
        override fun onCreate() = true
        /**
         * insert records IS_PENDING and returns the uri with "1" appended; update records it
         * again. pending therefore holds the last flag written, which the test expects to be 0
         * once the save completes.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, "1").also { pending = values!!.getAsInteger(MediaStore.Video.Media.IS_PENDING) }
        /**
         * Every uri opens the one file saved in the mode the caller asks for, so the test can
         * compare the written bytes afterwards.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(saved, ParcelFileDescriptor.parseMode(mode))
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 1.also { pending = values!!.getAsInteger(MediaStore.Video.Media.IS_PENDING) }
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }

    companion object {
        /**
         * Robolectric creates the provider instance, so the test reaches its state only through
         * these companion fields.
         */
        lateinit var saved: File
        var pending: Int? = null
    }

    private lateinit var activity: MainActivity
    private var server: MockWebServer? = null
    private val key = "d".repeat(64)
    /**
     * 8000 samples at 8 kHz is one second of audio: 44 header bytes plus 16000 data bytes gives
     * 16044 bytes.
     */
    private val wav = wav(8000)

    /** Mono 16-bit PCM at 8 kHz, [samples] long. */
    private fun wav(samples: Int): ByteArray = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN).apply {
        // The RIFF size is the file length minus 8, i.e. 36 plus the data bytes; for 8000 samples
        // that is 36 + 16000 = 16036.
        put("RIFF".toByteArray()); putInt(36 + samples * 2); put("WAVEfmt ".toByteArray())
        // The fmt chunk holds: length 16, format 1 (PCM), 1 channel, 8000 Hz, byte rate 16000
        // (8000 × 2), block align 2, and 16 bits per sample.
        putInt(16); putShort(1); putShort(1); putInt(8000); putInt(16000); putShort(2); putShort(16)
        put("data".toByteArray()); putInt(samples * 2)
        // it * 40 is truncated by toShort, so the samples form a ramp that wraps around rather
        // than staying constant.
        repeat(samples) { putShort((it * 40).toShort()) }
    }.array()

    @Before
    fun start() {
        activity = launch().get()
        saved = File(activity.cacheDir, "gallery.bin")
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        // The service is created directly and its binder is handed to the shadow application, so
        // binding PostVideoPlaybackService connects to this instance.
        val service = Robolectric.buildService(PostVideoPlaybackService::class.java).create().get()
        shadowOf(activity.application).setComponentNameAndServiceForBindService(
            ComponentName(activity, PostVideoPlaybackService::class.java), service.onBind(Intent()),
        )
    }

    @After
    fun stop() {
        // server stays null in the staged preview test, which serves nothing.
        server?.shutdown()
    }

    private fun view(id: Int, params: Map<String, Any?>): PlatformView =
        activity.flutterEngine.platformViewsController.createView(activity, "linkora/post-video", id, params)

    /** Gives the view a surface, as the platform would once it is on screen. */
    private fun showSurface(view: PlatformView) {
        // The view's root is a FrameLayout whose first child is the SurfaceView; a different
        // layout breaks this cast.
        val surfaceView = (view.view as FrameLayout).getChildAt(0) as SurfaceView
        val fake = shadowOf(surfaceView).fakeSurfaceHolder
        val surface = Surface(SurfaceTexture(0))
        val holder = object : ShadowSurfaceView.FakeSurfaceHolder() {
            override fun getSurface() = surface
        }
        // The callbacks are copied before notifying, so a callback that changes the holder's
        // callback list during surfaceCreated does not disturb the iteration.
        fake.callbacks.toList().forEach { it.surfaceCreated(holder) }
    }

    private fun calls(id: Int, method: String) = activity.flutterEngine.dartExecutor.received("linkora/post-video/$id").filter { it.method == method }

    /** Runs the main looper until a call of [method] on the view's channel matches. */
    private fun awaitCall(id: Int, method: String, match: (MethodCall) -> Boolean = { true }): MethodCall {
        // Polls for up to 15 s of wall time. Each round sleeps 20 ms so background threads can
        // post, then runs the main looper and advances its clock by 250 ms so delayed posts fire.
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            // lastOrNull returns the newest matching call, so the latest state wins over earlier
            // ones.
            calls(id, method).lastOrNull(match)?.let { return it }
            Thread.sleep(20)
            idleMain()
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250))
        }
        throw AssertionError("no $method on view $id: ${activity.flutterEngine.dartExecutor.received("linkora/post-video/$id").map { it.method to it.arguments }.takeLast(3)}")
    }

    /**
     * Waits for any playbackState call and reads key from the newest one.
     */
    private fun state(id: Int, key: String) = awaitCall(id, "playbackState").argument<Any>(key)

    @Test
    fun aStagedPreviewPlaysWithoutNetworkAndSavesToTheGallery() {
        val staged = (activity.call("pulse/files", "newDownloadFile").value as String).also { File(it).writeBytes(wav) }
        // preview with localPath, localSize and localSha256 makes the view play the staged file,
        // and the state then reports localSource true.
        val view = view(1, mapOf("session" to "s1", "url" to "local", "key" to key, "sha256" to sha256Hex(wav),
            "preview" to true, "localPath" to staged, "localSize" to wav.size, "localSha256" to sha256Hex(wav), "muted" to false))
        showSurface(view)
        awaitCall(1, "playbackState") { it.argument<Boolean>("isPlaying") == true }
        assertEquals(true, state(1, "localSource"))

        activity.call("linkora/post-video/1", "pause")
        awaitCall(1, "playbackState") { it.argument<Boolean>("isPlaying") == false }
        activity.call("linkora/post-video/1", "mute", mapOf("muted" to true))
        awaitCall(1, "playbackState") { it.argument<Boolean>("isMuted") == true }
        activity.call("linkora/post-video/1", "speed", mapOf("speed" to 1.5))
        awaitCall(1, "playbackState") { it.argument<Float>("playbackSpeed") == 1.5f }
        activity.call("linkora/post-video/1", "seek", mapOf("positionMs" to 100))
        // The first seek raises seekGeneration to 1.
        awaitCall(1, "playbackState") { it.argument<Int>("seekGeneration") == 1 }

        // Another view's session does not touch this playback.
        view(2, mapOf("session" to "s2")).dispose()
        // Creating and disposing view 2 under session "s2" must leave view 1 able to play.
        activity.call("linkora/post-video/1", "play")
        awaitCall(1, "playbackState") { it.argument<Boolean>("isPlaying") == true }

        val save = activity.call("linkora/post-video/1", "saveGallery")
        val end = System.currentTimeMillis() + 10_000
        // saveGallery answers later; the loop waits up to 10 s for any answer before checking it.
        while (save.answered == 0 && System.currentTimeMillis() < end) { Thread.sleep(20); idleMain() }
        assertNull(save.errorCode)
        assertArrayEquals(wav, saved.readBytes())
        // A final IS_PENDING of 0 means the saved video was published after its bytes were
        // written.
        assertEquals(0, pending)
        view.dispose()
    }

    private fun serve(body: ByteArray) {
        // Port 443 is the default HTTPS port, so the media URLs need no explicit port.
        server = httpsServer(443).apply {
            dispatcher = object : Dispatcher() {
                // Every request gets the same full body, whatever its path or range.
                override fun dispatch(request: RecordedRequest) = MockResponse().setBody(Buffer().write(body))
            }
        }
    }

    /**
     * The URL path has a random UUID segment and a 32-character name ending in "-playback.mp4";
     * the declared size equals the WAV length.
     */
    private fun networkView(id: Int, sha256: String): PlatformView = view(id, mapOf("session" to "n$id", "key" to key, "sha256" to sha256,
        "url" to "https://media-one.example/chat/${UUID.randomUUID()}/${"e".repeat(32)}-playback.mp4", "size" to wav.size))

    @Test
    fun aNetworkSourceFillsTheCacheAndIsVerified() {
        serve(wav)
        val view = networkView(3, sha256Hex(wav))
        showSurface(view)
        awaitCall(3, "playbackState") { it.argument<Boolean>("cacheVerified") == true }
        val probe = awaitCall(3, "cdnProbe")
        // The probe reports status 200, success and the address of the node that served the bytes,
        // which is the local server.
        assertEquals(listOf(200, true, "127.0.0.1"), listOf(probe.argument<Int>("statusCode"), probe.argument<Boolean>("success"), probe.argument<String>("nodeIp")))
        val save = activity.call("linkora/post-video/3", "saveGallery")
        val end = System.currentTimeMillis() + 10_000
        while (save.answered == 0 && System.currentTimeMillis() < end) { Thread.sleep(20); idleMain() }
        assertNull(save.errorCode)
        assertArrayEquals(wav, saved.readBytes())
    }

    @Test
    fun aCorruptCacheOrAnInvalidSourceIsReported() {
        serve(wav)
        // The expected hash is that of a single byte, so the downloaded WAV fails verification and
        // the view reports "cache_integrity".
        showSurface(networkView(4, sha256Hex(byteArrayOf(1))))
        assertEquals("cache_integrity", awaitCall(4, "playbackError").arguments)

        // The host elsewhere.example is refused as "invalid_source". saveGallery on that view then
        // answers the error code "gallery_export".
        showSurface(view(5, mapOf("session" to "bad", "key" to key, "sha256" to sha256Hex(wav), "url" to "https://elsewhere.example/v.mp4", "size" to 1)))
        assertEquals("invalid_source", awaitCall(5, "playbackError").arguments)
        assertEquals("gallery_export", activity.call("linkora/post-video/5", "saveGallery").errorCode)
    }
}
