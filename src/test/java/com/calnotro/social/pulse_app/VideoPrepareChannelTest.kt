/*
 * Exercises the "pulse/video_prepare" channel of a launched MainActivity through its "inspect",
 * "frame", "compress" and "cancel" methods. Robolectric's metadata retriever and extractor shadows
 * supply each staged file's size, rotation, duration and tracks. Each test stages a file with
 * video(), sends one or more calls through prepare() or straight through the Dart executor, and
 * checks the map or error code that comes back. Successful results, argument rejections, a file
 * that changes mid-export, the busy state, cancellation and calls made after the activity is
 * destroyed are all covered.
 */
package com.calnotro.social.pulse_app

import android.graphics.Bitmap
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.Looper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** The device's media framework is Robolectric's metadata and extractor shadows; the transformer is the stand-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class VideoPrepareChannelTest {
    /**
     * Kept besides the activity so the busy test can drive the activity through pause, stop and
     * destroy.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        controller = launch()
        activity = controller.get()
    }

    /** A staged video with the metadata that the shadows report for it. */
    private fun video(width: Int, height: Int, rotation: Int, compatible: Boolean = false): String {
        // Asks the "pulse/files" channel for a new download path and fills it with 4096 bytes,
        // which is the byteSize the tests expect back; the canonical path is the exact string
        // every shadow entry below is registered under.
        val path = File(activity.call("pulse/files", "newDownloadFile").value as String).apply { writeBytes(ByteArray(4096) { it.toByte() }) }.canonicalPath
        // Every staged file reports a 5000 ms duration with audio, so trims and bounds in the
        // tests are measured against 5000.
        mapOf(
            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "$width",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "$height",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION to "$rotation",
            MediaMetadataRetriever.METADATA_KEY_DURATION to "5000",
            MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO to "yes",
            MediaMetadataRetriever.METADATA_KEY_MIMETYPE to "video/mp4",
        ).forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(path, key, value) }
        // Only a compatible file gets extractor tracks (30 fps AVC video plus 48 kHz stereo AAC
        // audio); without them the extractor reports no tracks for the path.
        if (compatible) {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply { setInteger(MediaFormat.KEY_FRAME_RATE, 30) }, ByteArray(1))
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2), ByteArray(1))
        }
        return path
    }

    /**
     * Sends one call on the video channel and waits for its reply, whose value or errorCode the
     * tests read.
     */
    private fun prepare(method: String, arguments: Any?) = activity.call("pulse/video_prepare", method, arguments).await()

    @Test
    fun inspectAndFrameGiveTheDisplaySizeAndAThumbnail() {
        // Rotation 90 means the 1920x1080 stream displays as 1080x1920.
        val path = video(1920, 1080, 90)
        // The frame is registered at 1_000_000 µs, which is positionMs 1000. Its 405x720 size is
        // the 1080x1920 display size scaled to 720 tall (1080 * 720 / 1920 = 405).
        ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(path), 1_000_000, 405, 720, Bitmap.createBitmap(405, 720, Bitmap.Config.ARGB_8888))
        val info = prepare("inspect", mapOf("path" to path, "positionMs" to 1000)).value as Map<*, *>
        // Width and height come back swapped by the rotation, while durationMs and byteSize come
        // back as Long.
        assertEquals(listOf(1080, 1920, 5000L, true, 4096L), listOf(info["width"], info["height"], info["durationMs"], info["hasAudio"], info["byteSize"]))
        val jpeg = info["thumbnail"] as ByteArray
        // FF D8 is the JPEG start-of-image marker, so the thumbnail bytes are a JPEG encoding.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2))
        assertTrue((prepare("frame", mapOf("path" to path, "positionMs" to 1000)).value as Map<*, *>)["thumbnail"] is ByteArray)
    }

    @Test
    fun compressReturnsACompatibleSourceAsItIsAndExportsAnEditedOne() {
        val compatible = video(1280, 720, 0, compatible = true)
        // A source that already has AVC and AAC tracks comes back under its own path, with
        // compressed false and alreadyCompatible true.
        assertEquals(mapOf("path" to compatible, "byteSize" to 4096L, "compressed" to false, "alreadyCompatible" to true, "durationMs" to 5000L), prepare("compress", mapOf("path" to compatible)).value)

        val source = video(1920, 1080, 0)
        // Trimming from 1000 to 4000 ms of the 5000 ms source gives the 3000 ms duration checked
        // below.
        val exported = prepare("compress", mapOf("path" to source, "removeAudio" to true, "startMs" to 1000, "endMs" to 4000)).value as Map<*, *>
        assertEquals(true, exported["compressed"])
        assertEquals(3000L, exported["durationMs"])
        assertEquals(4096L, File(exported["path"] as String).length())
        // Progress reaches Dart as "compressionProgress" calls on the same channel while the
        // export runs.
        assertTrue(activity.flutterEngine.dartExecutor.received("pulse/video_prepare").any { it.method == "compressionProgress" })
    }

    @Test
    fun rejectedArgumentsAnswerAndFreeTheBridge() {
        val path = video(1920, 1080, 0)
        // An end past the 5000 ms duration, a start at 4500 ms, an aspect ratio of 5.0 and a 45
        // degree rotation are each rejected.
        for (bad in listOf(mapOf("endMs" to 6000), mapOf("startMs" to 4500), mapOf("aspectRatio" to 5.0), mapOf("rotationDegrees" to 45))) {
            // bad.toString() is the assertion message, so a failure names the argument that was
            // not rejected.
            assertEquals(bad.toString(), "video_processing_failed", prepare("compress", mapOf("path" to path) + bad).errorCode)
        }
        // The file changes between its inspection and the start of the export.
        val reply = Reply()
        activity.flutterEngine.dartExecutor.invokeMethod("pulse/video_prepare", "compress", mapOf("path" to path, "removeAudio" to true), reply)
        // Sleeps until the main looper has work queued, so the byte below is appended after the
        // call has begun and before its reply is read.
        while (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(5)
        // One extra byte makes the file 4097 bytes, no longer the 4096 seen at inspection.
        File(path).appendBytes(byteArrayOf(1))
        assertEquals("video_processing_failed", reply.await().errorCode)
        // Inspecting a path with no file behind it gives inspect_failed.
        assertEquals("inspect_failed", prepare("inspect", mapOf("path" to File(activity.filesDir, "x.bin").path)).errorCode)
        // A path containing a NUL character is refused as invalid_source.
        assertEquals("invalid_source", prepare("compress", mapOf("path" to "bad\u0000path")).errorCode)
    }

    @Test
    fun busyCancelledAndClosed() {
        val path = video(1920, 1080, 0)
        val dart = activity.flutterEngine.dartExecutor
        val first = Reply()
        val second = Reply()
        dart.invokeMethod("pulse/video_prepare", "compress", mapOf("path" to path, "removeAudio" to true), first)
        // Sent while the first export is still pending, this call is answered straight away.
        dart.invokeMethod("pulse/video_prepare", "compress", mapOf("path" to path), second)
        assertEquals("busy", second.errorCode)
        // Cancelling ends the pending export, whose reply then carries "cancelled".
        dart.invokeMethod("pulse/video_prepare", "cancel", null, Reply())
        assertEquals("cancelled", first.errorCode)
        // After the activity is destroyed, both inspect and compress answer "closed".
        controller.pause().stop().destroy()
        assertEquals("closed", prepare("inspect", mapOf("path" to path)).errorCode)
        assertEquals("closed", prepare("compress", mapOf("path" to path)).errorCode)
    }
}
