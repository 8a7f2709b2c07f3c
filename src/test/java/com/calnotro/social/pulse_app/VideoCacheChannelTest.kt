/*
 * Tests "pulse/video". open downloads a video from an HTTPS MockWebServer or takes a local source,
 * verifies it against size and SHA-256, and starts VideoCacheActivity for a result. The pending
 * open reply is answered from that activity's result code. play builds the activity from the
 * recorded intent, waits for a ShadowMediaPlayer or a finish, then passes the result back to
 * MainActivity. Maintenance calls may be answered only after maintain runs
 * VideoCacheMaintenanceService by hand.
 */
package com.calnotro.social.pulse_app

import android.app.Activity
import android.widget.Button
import android.widget.FrameLayout
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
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
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The video's server is local (the test run trusts its certificate; the JDK's TLS talks to it); the
 * device's player is Robolectric's shadow.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner::class)
class VideoCacheChannelTest {
    private lateinit var activity: MainActivity
    private lateinit var server: MockWebServer
    /**
     * The byte pattern it * 31, truncated to a byte, keeps the content from being uniform, so a
     * truncated body changes its hash.
     */
    private val video = ByteArray(200_000) { (it * 31).toByte() }
    private val key = "a".repeat(64)
    private val scope = "b".repeat(64)
    private val chat = "c".repeat(64)
    private val players = mutableListOf<ShadowMediaPlayer>()

    @Before
    fun start() {
        activity = launch().get()
        server = httpsServer()
        // Each player reports a 3000 ms duration, and every created player is collected so play
        // can tell that playback began.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
    }

    @After
    fun stop() = server.shutdown()

    /**
     * Extra pairs come after the required fields and, as mapOf keeps the last value, can override
     * them, e.g. "key" to "../x".
     */
    private fun open(vararg extra: Pair<String, Any?>): Reply = activity.call("pulse/video", "open", mapOf(
        "key" to key, "sha256" to sha256Hex(video), "scope" to scope, "chat" to chat,
        "url" to server.url("/v.mp4").toString(), "token" to "tok", "size" to video.size, *extra,
    ))

    /** Runs the player screen that open started until it has played (or failed), then closes it. */
    private fun play(reply: Reply, close: Boolean = true): Activity {
        val request = shadowOf(activity).nextStartedActivityForResult
        val player = Robolectric.buildActivity(VideoCacheActivity::class.java, request.intent).setup().get()
        val end = System.currentTimeMillis() + 10_000
        // Waits up to 10 s of wall time until a player exists or the activity finishes on its own.
        while (players.isEmpty() && !player.isFinishing && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            idleMain()
        }
        idleMain()
        if (close) player.finish()
        // Only a finishing player hands its result code back, and MainActivity uses it to answer
        // the pending open.
        if (player.isFinishing) shadowOf(activity).receiveResult(request.intent, shadowOf(player).resultCode, null)
        return player
    }

    private fun received(method: String) = activity.flutterEngine.dartExecutor.received("pulse/video").filter { it.method == method }

    @Test
    fun openDownloadsVerifiesAndPlaysTheVideo() {
        server.enqueue(MockResponse().setBody(Buffer().write(video)))
        val reply = open()
        // A second open while the first is pending answers "busy".
        assertEquals("busy", open().errorCode)
        play(reply)
        assertEquals(true, reply.value)
        // The token is sent as a Bearer Authorization header.
        assertEquals("Bearer tok", server.takeRequest().getHeader("Authorization"))
        assertEquals(true, received("progress").last().argument<Boolean>("verified"))
        val probe = received("cdnProbe").single()
        assertEquals(listOf(200, true, "127.0.0.1"), listOf(probe.argument<Int>("statusCode"), probe.argument<Boolean>("success"), probe.argument<String>("nodeIp")))
        assertArrayEquals(video, activity.call("pulse/video", "readCached", mapOf("key" to key)).await().value as ByteArray)

        // Once complete, the file plays again without the network.
        val again = open()
        play(again)
        assertEquals(true, again.value)
        // Still one request: the second open plays the completed file.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun aLocalSourcePlaysWithoutDownloadAndForwardIsShared() {
        val source = File(activity.filesDir, "source.mp4").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // The 3-byte source has a matching size and hash, so no download is made.
        val reply = open("sourcePath" to source.path, "sourceSize" to 3, "sourceSha256" to sha256Hex(byteArrayOf(1, 2, 3)), "canForward" to true)
        val player = play(reply, close = false)
        (player.window.decorView.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as FrameLayout)
            .let { root -> (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<Button>().single { it.text == "转发" } }
            .performClick()
        // Clicking the button with that label sends "share" with the video's key over the channel.
        idleMain()
        assertEquals(key, received("share").single().argument<String>("key"))
        player.finish()
        shadowOf(activity).receiveResult(player.intent, shadowOf(player).resultCode, null)
        assertEquals(true, reply.value)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun aBadDownloadOrAFailingPlayerIsReported() {
        // A 100-byte truncated body fails verification: open answers false and no complete file
        // exists under pulse_video_complete.
        server.enqueue(MockResponse().setBody(Buffer().write(video.copyOf(100))))
        val mismatch = open()
        play(mismatch, close = false)
        assertEquals(false, mismatch.value)
        assertEquals(false, File(activity.filesDir, "pulse_video_complete/$key.mp4").exists())

        // A 404 makes open answer false, and the probe reports the error code "http".
        server.enqueue(MockResponse().setResponseCode(404))
        val missing = open()
        play(missing, close = false)
        assertEquals(false, missing.value)
        assertEquals("http", received("cdnProbe").last().argument<String>("errorCode"))

        server.enqueue(MockResponse().setBody(Buffer().write(video)))
        // With resolvePlaybackOnFailure, a player error makes the activity finish with result code
        // 1, and open then answers "retryNetwork".
        val failing = open("resolvePlaybackOnFailure" to true)
        val request = shadowOf(activity).nextStartedActivityForResult
        val player = Robolectric.buildActivity(VideoCacheActivity::class.java, request.intent).setup().get()
        while (players.isEmpty()) { Thread.sleep(10); idleMain() }
        players.last().invokeErrorListener(1, 0)
        idleMain()
        assertEquals(1, shadowOf(player).resultCode)
        shadowOf(activity).receiveResult(request.intent, shadowOf(player).resultCode, null)
        assertEquals("retryNetwork", failing.value)
    }

    @Test
    fun openRefusesInvalidKeysAndCloseFinishesThePlayer() {
        // A key with path characters is refused with the error code "video".
        assertEquals("video", open("key" to "../x").errorCode)
        assertNull(activity.call("pulse/video", "readCached", mapOf("key" to key)).await().value)
        val pending = open()
        // close answers once and leaves the pending open unanswered, with answered 0.
        val close = activity.call("pulse/video", "close")
        assertEquals(listOf(1, 0), listOf(close.answered, pending.answered))
    }

    private fun maintain(method: String, vararg arguments: Pair<String, Any?>): Reply {
        val reply = activity.call("pulse/video", method, mapOf("scope" to scope, *arguments))
        // No answer yet means the call was handed to the service; it is created from the service
        // intent MainActivity started and given one command.
        if (reply.answered == 0) {
            Robolectric.buildService(VideoCacheMaintenanceService::class.java, shadowOf(activity).nextStartedService).create().startCommand(0, 1)
        }
        return reply.await()
    }

    @Test
    fun statsListAndClearTheRecordedKeys() {
        server.enqueue(MockResponse().setBody(Buffer().write(video)))
        play(open())
        // One 200,000-byte video gives bytes 200000, files 1 and removed 0.
        assertEquals(mapOf<String, Any>("bytes" to 200_000L, "files" to 1, "removed" to 0), maintain("stats").value)
        assertEquals(listOf(mapOf("key" to key, "bytes" to 200_000L)), maintain("storageList").value)
        // A byte count of 5 that does not match removes nothing. With the chat and the matching
        // size, clearSelected removes one entry and deletes its file.
        assertEquals(0, (maintain("clearSelected", "items" to listOf(mapOf("key" to key, "bytes" to 5))).value as Map<*, *>)["removed"])
        assertEquals(1, (maintain("clearSelected", "chat" to chat, "items" to listOf(mapOf("key" to key, "bytes" to 200_000))).value as Map<*, *>)["removed"])
        assertEquals(false, File(activity.filesDir, "pulse_video_complete/$key.mp4").exists())
        assertEquals(mapOf<String, Any>("bytes" to 0L, "files" to 0, "removed" to 0), maintain("stats").value)

        // A malformed scope answers the error code "scope".
        assertEquals("scope", maintain("stats", "scope" to "bad").errorCode)
        // Records the key under scope and chat, then makes the complete path a non-empty
        // directory; clear then answers "cache".
        activity.getSharedPreferences("video_keys", 0).edit().putString(key, "$scope:$chat").commit()
        File(activity.filesDir, "pulse_video_complete/$key.mp4/locked").apply { parentFile!!.mkdirs(); writeText("x") }
        assertEquals("cache", maintain("clear").errorCode)
    }
}
