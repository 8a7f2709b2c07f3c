/*
 * Drives the "pulse/voice" channel of a launched MainActivity through recording and playback, with
 * Robolectric's permission handling and media player shadows underneath. The recording tests start
 * a recording, settle the microphone permission request by hand, write bytes into the returned
 * path and then stop or cancel it. Each case checks the reply or error code for a granted
 * permission, a refused one, an empty file, an oversized file and a cancelled recording. The
 * playback test follows one playbackId through play, pause, resume and stop, and checks that audio
 * the player cannot open leaves no temp file behind.
 */
package com.calnotro.social.pulse_app

import android.Manifest
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** The recorder and player are the device's part: Robolectric's shadows stand in for them. */
@RunWith(RobolectricTestRunner::class)
class VoiceChannelTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = launch().get()
        // Every file the shadow player opens reports a 1500 ms duration, which play returns as
        // durationMs.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1500, 0) }
    }

    /**
     * Sends a voice channel call and returns its reply, whose value or errorCode the tests read.
     */
    private fun voice(method: String, arguments: Any? = null) = activity.call("pulse/voice", method, arguments)

    @Test
    fun recordsAfterTheMicrophoneIsGranted() {
        // The reply stays pending until the RECORD_AUDIO request raised here is answered.
        val started = voice("start")
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        // A second start while the permission request is still open is refused as busy.
        assertEquals("busy", voice("start").errorCode)
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Result code 0 is PackageManager.PERMISSION_GRANTED, which completes the first start with
        // the recording's path.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        val path = (started.value as Map<*, *>)["path"] as String
        // While a recording runs, another start is still refused as busy.
        assertEquals("busy", voice("start").errorCode)
        // Writes 300 bytes into the recording path, so stop reports that size.
        File(path).writeBytes(ByteArray(300))
        val stopped = voice("stop").value as Map<*, *>
        assertEquals(path, stopped["path"])
        assertEquals(300L, stopped["size"])
        // Once stopped, there is no recording left to stop.
        assertEquals("not_recording", voice("stop").errorCode)
    }

    @Test
    fun refusedMicrophoneAndFailedRecordingsAreReported() {
        val refused = voice("start")
        val asked = shadowOf(activity).lastRequestedPermission
        // Result code -1 is PERMISSION_DENIED, and the pending start then answers false instead of
        // a path.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1))
        assertEquals(false, refused.value)

        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        voice("start")
        // Stopping a recording whose file got no bytes gives empty_recording.
        assertEquals("empty_recording", voice("stop").errorCode)
        val tooLong = (voice("start").value as Map<*, *>)["path"] as String
        // One byte over 10 MiB (10 * 1024 * 1024 + 1) makes stop fail with record_stop.
        File(tooLong).writeBytes(ByteArray(10 * 1024 * 1024 + 1))
        assertEquals("record_stop", voice("stop").errorCode)
        val cancelled = (voice("start").value as Map<*, *>)["path"] as String
        File(cancelled).writeBytes(ByteArray(10))
        // Cancel answers without an error and deletes the recording file.
        assertNull(voice("cancel").errorCode)
        assertEquals(false, File(cancelled).exists())
        assertEquals("not_recording", voice("stop").errorCode)
    }

    @Test
    fun playsPausesAndStopsByPlaybackId() {
        // The extension is given in upper case with its dot, and play answers with the duration
        // from the media info provider.
        assertEquals(mapOf("durationMs" to 1500), voice("play", mapOf("bytes" to ByteArray(8), "extension" to ".M4A", "playbackId" to "p1")).value)
        assertEquals(true, (voice("position").value as Map<*, *>)["playing"])
        assertEquals(false, (voice("pause", mapOf("playbackId" to "p1")).value as Map<*, *>)["playing"])
        // Resume without a playbackId answers null.
        assertNull(voice("resume").value)
        assertEquals(true, (voice("resume", mapOf("playbackId" to "p1")).value as Map<*, *>)["playing"])
        // A stop for a different playbackId leaves p1 as the current playback.
        voice("stopPlayback", mapOf("playbackId" to "other"))
        assertEquals("p1", (voice("position").value as Map<*, *>)["playbackId"])
        voice("stopPlayback", mapOf("playbackId" to "p1"))
        assertNull((voice("position").value as Map<*, *>)["playbackId"])
        assertEquals("empty_audio", voice("play", mapOf("bytes" to ByteArray(0))).errorCode)
        // Audio the player cannot open leaves no temp file behind.
        ShadowMediaPlayer.setMediaInfoProvider { null }
        assertEquals("play_audio", voice("play", mapOf("bytes" to ByteArray(8))).errorCode)
        // Checks that the cache directory holds no "voice-playback-" file after the failed play.
        assertEquals(emptyList<String>(), activity.cacheDir.list()!!.filter { it.startsWith("voice-playback-") })
    }
}
