/*
 * Drives microphone recording and playback of sent audio bytes for a Flutter method channel, and
 * answers each call through its MethodChannel.Result. Recording runs through
 * requestStartRecording, which may park the result until onRequestPermissionsResult, then through
 * startRecording, and ends in stopRecording or cancelRecording; recorder and recordingFile are set
 * together and cleared together. Playback writes the bytes to a cache file, and stopPlayback tears
 * down the player, playbackId and that file together. The host must forward permission results
 * here and call dispose when the activity goes away.
 */
package unnamed

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Locale
import java.util.UUID

/**
 * Records and plays voice messages for the "pulse/voice" method channel,
 * using a single native MediaRecorder and a single MediaPlayer.
 */
internal class VoiceMessageHandler(private val activity: Activity, messenger: BinaryMessenger) {
    /**
     * Calls on this channel are routed to handleMethodCall by the init block.
     */
    private val channel = MethodChannel(messenger, "pulse/voice")
    /**
     * Non-null only while a recording is running; it is set together with recordingFile and
     * recordStartTime once start() succeeds.
     */
    private var recorder: MediaRecorder? = null
    private var recordingFile: File? = null
    /**
     * Wall-clock start time in milliseconds, which stopRecording uses to compute durationMs.
     */
    private var recordStartTime = 0L
    /**
     * Set by the info listener when the recorder stopped itself at the 300 000 ms limit, so that
     * stopRecording skips its own stop().
     */
    private var maxDurationReached = false
    /**
     * Reply held while the permission dialog is open; a non-null value also makes another start
     * call answer busy.
     */
    private var pendingPermissionResult: MethodChannel.Result? = null
    private var player: MediaPlayer? = null
    private var playbackFile: File? = null
    /**
     * Id that the caller supplies with play, and it can be null; stopPlayback, pause and resume
     * compare their own id against it.
     */
    private var playbackId: String? = null

    init {
        channel.setMethodCallHandler { call, result -> handleMethodCall(call, result) }
    }

    fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "start" -> requestStartRecording(result)
            "stop" -> stopRecording(result)
            "cancel" -> cancelRecording(result)
            "play" -> startPlayback(call, result)
            "stopPlayback" -> {
                val requestedId = call.argument<String>("playbackId")
                // A missing id stops whatever is playing; an id naming an older clip leaves the
                // current one alone but still replies success.
                if (requestedId == null || requestedId == playbackId) stopPlayback()
                result.success(null)
            }
            "pause" -> {
                val requestedId = call.argument<String>("playbackId")
                // Pause is skipped when nothing is playing, and this branch replies with the
                // current state map either way.
                if (requestedId == null || requestedId == playbackId) player?.takeIf { it.isPlaying }?.pause()
                result.success(playbackState())
            }
            "resume" -> {
                val requestedId = call.argument<String>("playbackId")
                val activePlayer = player
                // Unlike pause, a null id is not a wildcard here: it resumes only when playbackId
                // is also null.
                if (activePlayer == null || requestedId != playbackId) {
                    result.success(null)
                    return
                }
                try {
                    activePlayer.start()
                    result.success(playbackState())
                } catch (exception: Exception) {
                    // A failed start() tears down the player and its temp file before play_audio
                    // is reported.
                    stopPlayback()
                    result.error("play_audio", "Cannot resume voice message", null)
                }
            }
            "position" -> result.success(playbackState())
            else -> result.notImplemented()
        }
    }

    /** Returns true when [requestCode] is this handler's microphone permission request. */
    fun onRequestPermissionsResult(requestCode: Int): Boolean {
        // Returns false for other request codes so that the caller knows the result was not
        // consumed here.
        if (requestCode != RECORD_AUDIO_PERMISSION_REQUEST) return false
        val pending = pendingPermissionResult
        // Cleared before acting, so that a repeated callback cannot answer the same reply twice.
        pendingPermissionResult = null
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            // When permission is granted but no reply is parked, for example after dispose, only
            // recorder state is cleared and nothing starts.
            if (pending != null) startRecording(pending) else releaseRecorder()
        } else {
            // Denial is reported as a normal success(false), not as an error.
            pending?.success(false)
        }
        return true
    }

    fun dispose() {
        // Detaches first so that no channel call arrives while the recorder and the player are
        // being torn down.
        channel.setMethodCallHandler(null)
        releaseRecorder()
        stopPlayback()
        // A start still waiting on the permission dialog fails with closed, so the Dart side gets
        // an answer.
        pendingPermissionResult?.error("closed", "Activity was closed", null)
        pendingPermissionResult = null
    }

    private fun requestStartRecording(result: MethodChannel.Result) {
        // Rejects a second start both during a recording and while a permission request is still
        // open.
        if (recorder != null || pendingPermissionResult != null) {
            result.error("busy", "Voice recording is already active", null)
            return
        }
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // The reply is parked here and finished later by onRequestPermissionsResult.
            pendingPermissionResult = result
            activity.requestPermissions(
                arrayOf(Manifest.permission.RECORD_AUDIO),
                RECORD_AUDIO_PERMISSION_REQUEST
            )
            return
        }
        startRecording(result)
    }

    private fun startRecording(result: MethodChannel.Result) {
        // Each recording gets a fresh random name under filesDir/pulse_media/upload-staging, so
        // one recording does not overwrite another.
        val file = File(
            File(activity.filesDir, "pulse_media/upload-staging"),
            "${UUID.randomUUID()}.bin"
        )
        // API 31 and later take a Context in the constructor; older versions use the deprecated
        // no-argument constructor.
        val nextRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(activity)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        try {
            // check throws IllegalStateException when the staging directory is missing and cannot
            // be created; the catch below reports this as record_start.
            check(file.parentFile!!.isDirectory || file.parentFile!!.mkdirs())
            maxDurationReached = false
            nextRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            nextRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            nextRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // Records 44 100 Hz AAC at 64 000 bit/s in an MPEG-4 container, and the 300 000 ms cap
            // is five minutes.
            nextRecorder.setAudioSamplingRate(44_100)
            nextRecorder.setAudioEncodingBitRate(64_000)
            nextRecorder.setMaxDuration(300_000)
            // The identity check ignores callbacks from a recorder that is no longer current; a
            // failing stop() there is swallowed.
            nextRecorder.setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED &&
                    recorder === nextRecorder
                ) {
                    runCatching { nextRecorder.stop() }
                    maxDurationReached = true
                }
            }
            nextRecorder.setOutputFile(file.absolutePath)
            nextRecorder.prepare()
            nextRecorder.start()
            // State is stored only after start() succeeds, so a failure above leaves recorder null
            // and the handler idle.
            recorder = nextRecorder
            recordingFile = file
            recordStartTime = System.currentTimeMillis()
            result.success(mapOf("path" to file.absolutePath))
        } catch (exception: Exception) {
            // On any setup failure, the recorder that was never stored is released, the partial
            // file is removed and the exception class name is sent as error details.
            try {
                nextRecorder.release()
            } catch (releaseException: Exception) {
                // Release failures are ignored.
            }
            file.delete()
            result.error(
                "record_start",
                "Cannot start voice recording",
                exception::class.java.simpleName
            )
        }
    }

    private fun stopRecording(result: MethodChannel.Result) {
        val activeRecorder = recorder
        val file = recordingFile
        if (activeRecorder == null || file == null) {
            result.error("not_recording", "No active voice recording", null)
            return
        }
        try {
            // MediaRecorder.stop() throws a RuntimeException when no valid audio was captured, as
            // with a stop right after start, and that case is reported as too short.
            try {
                // After an automatic stop at the time limit, a second stop() would throw and be
                // reported as too short.
                if (!maxDurationReached) activeRecorder.stop()
            } catch (exception: RuntimeException) {
                runCatching { activeRecorder.reset() }
                runCatching { activeRecorder.release() }
                file.delete()
                result.error("record_stop", "Recording was too short", null)
                // Returning here still runs the finally block, which clears the recorder and
                // timing state.
                return
            }
            runCatching { activeRecorder.release() }
            // A missing or zero-length file counts as no recording and is deleted.
            if (!file.isFile || file.length() <= 0L) {
                file.delete()
                result.error("empty_recording", "Recording is empty", null)
                return
            }
            if (file.length() > MAX_RECORDING_SIZE) {
                // MAX_RECORDING_SIZE is 10 × 1024 × 1024 = 10 485 760 bytes; the catch below
                // deletes the file and answers record_stop with IllegalArgumentException as
                // details.
                throw IllegalArgumentException("Recording exceeds the 10 MB limit")
            }
            // A 4 250 ms recording reports 4 250; a clock that moved backwards gives a negative
            // difference that clamps to 1, and anything above the cap reports 300 000.
            val duration = (System.currentTimeMillis() - recordStartTime)
                .coerceIn(1L, 300_000L)
            result.success(
                mapOf(
                    "path" to file.absolutePath,
                    "size" to file.length(),
                    "durationMs" to duration
                )
            )
        } catch (exception: Exception) {
            file.delete()
            result.error("record_stop", "Cannot finish voice recording", exception::class.java.simpleName)
        } finally {
            // Runs on success, on error and on early return alike, so the next start is not
            // refused as busy.
            recorder = null
            recordingFile = null
            recordStartTime = 0L
            maxDurationReached = false
        }
    }

    private fun cancelRecording(result: MethodChannel.Result) {
        val activeRecorder = recorder
        val file = recordingFile
        // State is cleared before release, so the handler is idle even if release throws;
        // maxDurationReached is reset by the next startRecording instead.
        recorder = null
        recordingFile = null
        recordStartTime = 0L
        if (activeRecorder != null) {
            try {
                activeRecorder.release()
            } catch (exception: Exception) {
                // Release failures are ignored.
            }
        }
        file?.delete()
        // Cancel succeeds even when nothing was recording.
        result.success(null)
    }

    /**
     * Discards any current recording and deletes its file without answering a channel call.
     */
    private fun releaseRecorder() {
        recorder?.release()
        recorder = null
        recordingFile?.delete()
        recordingFile = null
    }

    private fun startPlayback(call: MethodCall, result: MethodChannel.Result) {
        val bytes = call.argument<ByteArray>("bytes")
        // ".MP3" becomes "mp3", "!!" collapses to blank and falls back to m4a, and a missing value
        // also becomes m4a.
        val extension = call.argument<String>("extension")
            ?.lowercase(Locale.ROOT)
            ?.replace(Regex("[^a-z0-9]"), "")
            ?.ifBlank { "m4a" }
            ?: "m4a"
        if (bytes == null || bytes.isEmpty()) {
            result.error("empty_audio", "Audio data is empty", null)
            return
        }
        var file: File? = null
        var active: MediaPlayer? = null
        try {
            // The earlier clip is stopped and its temp file deleted before the new one is written,
            // so at most one player is held at a time.
            stopPlayback()
            file = File(activity.cacheDir, "voice-playback-${UUID.randomUUID()}.$extension")
            file.writeBytes(bytes)
            active = MediaPlayer()
            active.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            active.setDataSource(file.absolutePath)
            // Natural completion tears down through stopPlayback, which releases the current
            // player and deletes its temp file.
            active.setOnCompletionListener { stopPlayback() }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            active.setOnErrorListener { _, _, _ ->
                stopPlayback()
                true
            }
            // prepare() is synchronous, so duration is already known when the reply is built.
            active.prepare()
            active.start()
            player = active
            playbackId = call.argument<String>("playbackId")
            playbackFile = file
            result.success(mapOf("durationMs" to active.duration))
        } catch (exception: Exception) {
            stopPlayback()
            // A player that failed before it was stored is released and its temp file deleted.
            runCatching { active?.release() }
            file?.delete()
            result.error("play_audio", "Cannot play voice message", exception::class.java.simpleName)
        }
    }

    private fun stopPlayback() {
        try {
            // Each step is guarded on its own, so a stop failure does not skip release and file
            // cleanup.
            player?.stop()
        } catch (exception: Exception) {
            // Stop failures are ignored.
        }
        try {
            player?.release()
        } catch (exception: Exception) {
            // Release failures are ignored.
        }
        player = null
        playbackId = null
        playbackFile?.delete()
        playbackFile = null
    }

    /**
     * MediaPlayer getters can throw in error or released states, so each is read inside
     * runCatching with a fallback of false or 0; with no player the map reports idle zeros.
     */
    private fun playbackState(): Map<String, Any?> {
        val active = player ?: return mapOf(
            "playbackId" to null,
            "playing" to false,
            "positionMs" to 0,
            "durationMs" to 0
        )
        return mapOf(
            "playbackId" to playbackId,
            "playing" to (runCatching { active.isPlaying }.getOrDefault(false)),
            "positionMs" to (runCatching { active.currentPosition }.getOrDefault(0)),
            "durationMs" to (runCatching { active.duration }.getOrDefault(0))
        )
    }

    private companion object {
        /**
         * Passed to requestPermissions and matched in onRequestPermissionsResult, so it has to
         * differ from the host's other request codes.
         */
        const val RECORD_AUDIO_PERMISSION_REQUEST = 4912
        const val MAX_RECORDING_SIZE = 10L * 1024L * 1024L
    }
}
