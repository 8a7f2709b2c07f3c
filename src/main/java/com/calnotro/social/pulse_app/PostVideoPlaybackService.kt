/*
 * Runs a bound service that plays one post video at a time on a surface the client supplies, and
 * handles every control message on the main looper. A play message starts a session: it checks the
 * source, builds an OkHttp client that feeds a media cache, creates an ExoPlayer and starts a 250
 * ms tick that reports playback and cache progress to the client's messenger. Once the whole file
 * is cached, a single background executor hashes it against the expected SHA-256, and the same
 * executor copies verified bytes out for saving to the gallery. resetSession tears all of this
 * down and bumps cacheSession, so background work from an older session stops or is ignored.
 */
package com.calnotro.social.pulse_app

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.SystemClock
import android.view.Surface
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.FileDataSource
import androidx.media3.datasource.cache.CacheDataSink
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.OkHttpClient
import okhttp3.Response
import unnamed.MediaExporter
import unnamed.VideoCacheStore

/**
 * Most fields below are used only from main-looper messages and the tick. The executor thread
 * reads cacheSession, and OkHttp event callbacks read session.
 */
@UnstableApi
class PostVideoPlaybackService : Service() {
    // Collects per-request network stats and reports them once per call for the current session.
    private class NetworkEventListener(
        private val service: PostVideoPlaybackService,
        private val session: String,
        private val key: String,
    ) : EventListener() {
        /**
         * Monotonic timestamp taken when the listener is created, once per call, so elapsedMs
         * covers the whole call.
         */
        private val startedAt = SystemClock.elapsedRealtime()
        /**
         * Filled when a connection is acquired. It stays null if the call fails before that.
         */
        private var remoteIp: String? = null
        /**
         * Stays 0 until response headers arrive. A call that ends with 0 is reported as an "http"
         * error, because 0 is outside 200..299.
         */
        private var statusCode = 0
        private var bytes = 0L
        /**
         * Ensures at most one report is sent per listener.
         */
        private var reported = false

        override fun connectionAcquired(call: Call, connection: Connection) {
            remoteIp = connection.route().socketAddress.address?.hostAddress
        }

        override fun responseHeadersEnd(call: Call, response: Response) {
            statusCode = response.code
        }

        override fun responseBodyEnd(call: Call, byteCount: Long) {
            bytes = byteCount
        }

        override fun callEnd(call: Call) {
            // Any status outside 2xx is reported with the code "http". This includes redirects,
            // since the client does not follow them.
            report(if (statusCode in 200..299) null else "http")
        }

        override fun callFailed(call: Call, ioe: IOException) {
            // Cancelled calls, such as those cancelled by cancelAll, send no stats. Other failures
            // report the exception's simple class name.
            if (!call.isCanceled()) report(ioe.javaClass.simpleName)
        }

        private fun report(errorCode: String?) {
            // Drops stats from a call started under a session that the service has since replaced.
            if (reported || service.session != session) return
            reported = true
            service.sendDownloadStats(
                key = key,
                nodeIp = remoteIp,
                statusCode = statusCode,
                bytes = bytes,
                elapsedMs = (SystemClock.elapsedRealtime() - startedAt).toInt(),
                errorCode = errorCode,
            )
        }
    }

    private var player: ExoPlayer? = null
    private var httpClient: OkHttpClient? = null
    /**
     * Network-backed source, built only for non-preview plays. It is kept so a failing local-file
     * playback can switch to it once.
     */
    private var mediaSource: MediaSource? = null
    /**
     * Limits the local-to-network fallback to one attempt per session.
     */
    private var retriedAfterError = false
    /**
     * Reply target taken from the latest play message. Ticks, errors and stats go here, and
     * nothing is sent while it is null.
     */
    private var clientMessenger: Messenger? = null
    private var session = ""
    /**
     * -1 means no view. Cleanup and detach must name this viewId as well as the session.
     */
    private var viewId = -1
    private var cacheKey = ""
    private var loadStartedAt = 0L
    /**
     * Milliseconds from loadStartedAt to the first rendered frame, or -1 until that happens. It is
     * sent as firstFrameMs on every tick.
     */
    private var firstFrameAt = -1L
    /**
     * Counts the seeks in this session and is sent with every tick, so the client can tell which
     * ticks came after its latest seek.
     */
    private var seekGeneration = 0
    /**
     * One worker thread runs both verification and export, so those jobs never overlap and queue
     * behind each other.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Holds only verification futures. resetSession cancels it with interruption.
     */
    private var cacheFuture: Future<*>? = null
    // Bumped on every reset so background work can detect that its session is gone.
    @Volatile private var cacheSession = 0L
    /**
     * Expected total size from the play message. While it is 0, cache polling and verification
     * stay off.
     */
    private var contentLength = 0L
    /**
     * Hex SHA-256 that the fully cached file must match, both to set cacheVerified and to export
     * from the cache.
     */
    private var expectedCacheSha256 = ""
    private var cacheVerified = false
    /**
     * cachedBytes is the latest cached count and cacheBytes is the length it was measured against.
     * Both are reported on ticks.
     */
    private var cachedBytes = 0L
    private var cacheBytes = 0L
    /**
     * Time of the last cache query. Setting it to 0 forces a query on the next tick.
     */
    private var lastCacheQueryAt = 0L
    /**
     * Non-null while a validated local file is playing. Cache polling and verification are skipped
     * during that time.
     */
    private var localFile: File? = null
    /**
     * Rejects a second export while one is queued or running. It is cleared on the main thread
     * when the job ends.
     */
    private var exportBusy = false
    private var localSha256 = ""
    private var localMime = "video/mp4"
    private val audioAttributes = AudioAttributes.Builder()
        .setUsage(C.USAGE_MEDIA)
        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
        .build()

    /**
     * Most messages are ignored unless their session string equals the current one, so commands
     * from an older session's view do nothing.
     */
    private val main = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(message: Message) {
            when (message.what) {
                MSG_PLAY -> handlePlay(message)
                MSG_RESUME -> if (message.data.getString("session") == session) {
                    // An ended player is rewound to 0 first, so resuming after the end restarts
                    // from the beginning.
                    if (player?.playbackState == Player.STATE_ENDED) player?.seekTo(0)
                    player?.play()
                }
                MSG_PAUSE -> if (message.data.getString("session") == session) player?.pause()
                MSG_AUDIO -> if (message.data.getString("session") == session) {
                    // muted defaults to true when the key is missing.
                    player?.let { applyAudio(it, message.data.getBoolean("muted", true)) }
                }
                // Cleanup also needs a matching viewId, so a stale view with the same session
                // cannot tear down playback now bound to another view. It then stops the service.
                MSG_CLEANUP -> if (
                    message.data.getString("session") == session &&
                    message.data.getInt("viewId", -1) == viewId
                ) {
                    resetSession()
                    stopSelf()
                }
                MSG_DETACH -> if (
                    message.data.getString("session") == session &&
                    message.data.getInt("viewId", -1) == viewId
                ) runCatching { player?.clearVideoSurface() }
                MSG_SPEED -> if (message.data.getString("session") == session) {
                    val speed = message.data.getFloat("speed", 1f)
                    // Only these six speeds are applied. Any other value, such as 3f, is ignored,
                    // and a missing key defaults to 1f.
                    if (floatArrayOf(.5f, .75f, 1f, 1.25f, 1.5f, 2f).any { it == speed }) {
                        player?.setPlaybackSpeed(speed)
                    }
                }
                MSG_SEEK -> if (message.data.getString("session") == session) {
                    // The counter moves before the seek. Negative positions are clamped to 0.
                    seekGeneration++
                    player?.seekTo(message.data.getLong("positionMs").coerceAtLeast(0))
                }
                MSG_EXPORT -> handleExport(message)
                else -> super.handleMessage(message)
            }
        }
    }

    private val messenger by lazy { Messenger(main) }
    /**
     * Reposts itself every 250 ms while both a player and a client messenger exist. If either is
     * null it returns without reposting, which ends the loop until handlePlay posts it again.
     */
    private val positionTick = object : Runnable {
        override fun run() {
            val active = player ?: return
            val client = clientMessenger ?: return
            val reply = Message.obtain(null, MSG_POSITION)
            // An unknown duration, which the player reports as negative, is sent as 0.
            val duration = if (active.duration > 0) active.duration else 0L
            reply.data = Bundle().apply {
                putString("session", session)
                putLong("positionMs", active.currentPosition.coerceAtLeast(0))
                putLong("bufferedPositionMs", active.bufferedPosition.coerceAtLeast(0))
                putLong("durationMs", duration)
                putInt("videoWidth", active.videoSize.width)
                putInt("videoHeight", active.videoSize.height)
                putFloat("pixelRatio", active.videoSize.pixelWidthHeightRatio)
                putBoolean("isPlaying", active.isPlaying)
                putBoolean("playWhenReady", active.playWhenReady)
                putLong("firstFrameMs", firstFrameAt)
                putInt("seekGeneration", seekGeneration)
                // Manufacturer and model are joined and cut to at most 120 characters.
                putString("deviceModel", "${Build.MANUFACTURER} ${Build.MODEL}".take(120))
                putInt("androidApi", Build.VERSION.SDK_INT)
                putBoolean("isMuted", active.volume <= 0f)
                putBoolean("isBuffering", active.playbackState == Player.STATE_BUFFERING)
                putInt("playbackState", active.playbackState)
                // Refresh the cache progress at most once per second.
                if (
                    localFile == null &&
                    contentLength > 0 &&
                    SystemClock.elapsedRealtime() - lastCacheQueryAt >= 1_000L
                ) {
                    // Query failures are swallowed and the previous values are kept.
                    // lastCacheQueryAt still advances, so a failing store is retried at most once
                    // per second, or about every fourth tick.
                    runCatching {
                        val length = VideoCacheStore.lengthOf(this@PostVideoPlaybackService, cacheKey)
                            .takeIf { it > 0 } ?: contentLength
                        val cached = VideoCacheStore.cachedBytesOf(
                            this@PostVideoPlaybackService,
                            cacheKey,
                            0,
                            length,
                        )
                        // A negative cached count is treated as fully cached. For example, -1 with
                        // length 5_000_000 gives cachedBytes 5_000_000.
                        val nextCacheBytes = if (cached >= 0) cached else length
                        cacheBytes = length
                        cachedBytes = nextCacheBytes
                    }
                    lastCacheQueryAt = SystemClock.elapsedRealtime()
                }
                // Attempted on every tick once cachedBytes reaches contentLength.
                // scheduleVerification checks the cache again itself and skips while a check is
                // running or already passed.
                if (
                    localFile == null &&
                    !cacheVerified &&
                    cachedBytes >= contentLength &&
                    contentLength > 0
                ) {
                    scheduleVerification()
                }
                putBoolean("cacheVerified", cacheVerified)
                putFloat("playbackSpeed", active.playbackParameters.speed)
                putBoolean("localSource", localFile != null)
                // Clamped into 0..cacheBytes. For example, cachedBytes 6_000 with cacheBytes 4_000
                // sends 4_000.
                putLong("cachedBytes", cachedBytes.coerceIn(0, cacheBytes.coerceAtLeast(0)))
                // Local playback reports a cacheSize of 0.
                putLong("cacheSize", if (localFile == null) cacheBytes else 0L)
            }
            // Send failures are ignored and the tick keeps running.
            runCatching { client.send(reply) }
            main.postDelayed(this, 250)
        }
    }

    override fun onBind(intent: Intent): IBinder = messenger.binder

    /**
     * Muting sets the volume to 0 and passes false for audio-focus handling, so muted playback
     * does not request focus. Unmuted playback at volume 1 does.
     */
    private fun applyAudio(active: ExoPlayer, muted: Boolean) {
        active.volume = if (muted) 0f else 1f
        active.setAudioAttributes(audioAttributes, !muted)
    }

    /**
     * resetSession releases the player first. shutdownNow then interrupts any running job, which
     * also sees the bumped cacheSession.
     */
    override fun onDestroy() {
        resetSession()
        executor.shutdownNow()
        super.onDestroy()
    }

    /**
     * Runs on the main thread. It checks state and copies the session values, so the executor job
     * is not affected by later changes to the fields.
     */
    private fun handleExport(message: Message) {
        // With no replyTo or requestId there is no one to answer, so the request is dropped
        // silently.
        val client = message.replyTo ?: return
        val requestId = message.data.getString("requestId") ?: return
        if (message.data.getString("session") != session || player == null) {
            sendExportResult(client, requestId, "播放会话已结束，请重新打开视频")
            return
        }
        if (exportBusy) {
            sendExportResult(client, requestId, "正在保存，请稍候")
            return
        }
        val file = localFile
        // A local file's size, hash and MIME type take precedence. Otherwise the expected network
        // size and playback hash are used with MP4.
        val length = file?.length() ?: contentLength
        val digest = if (file != null) localSha256 else expectedCacheSha256
        val mime = if (file != null) localMime else "video/mp4"
        val key = cacheKey
        val session = cacheSession
        // Needs a positive length and a 64-character lowercase hex digest, or the client gets an
        // error reply.
        if (length <= 0L || !Regex("[a-f0-9]{64}").matches(digest)) {
            sendExportResult(client, requestId, "视频信息不完整，请重新打开后重试")
            return
        }
        val cache = if (file == null) VideoCacheStore.getInstance(this) else null
        // Cached exports need every byte from 0 to length present. Partial caches are refused
        // before any copying starts.
        if (cache != null && !cache.isCached(key, 0, length)) {
            sendExportResult(client, requestId, "视频仍在缓存，完成后可保存到相册")
            return
        }
        // Set before submitting. exportVideo clears it through main.post on every exit path.
        exportBusy = true
        executor.submit { exportVideo(mime, file, cache, key, length, digest, session, client, requestId) }
    }

    // Copies the verified video into a temp file, checks its SHA-256 and hands it to the gallery exporter.
    private fun exportVideo(
        mime: String,
        file: File?,
        cache: SimpleCache?,
        key: String,
        length: Long,
        digest: String,
        session: Long,
        client: Messenger,
        requestId: String,
    ) {
        // Kept outside the try so every failure path can delete the partial temp file.
        var output: File? = null
        try {
            // The temp file's extension follows the MIME type. Unknown types get ".mp4".
            val extension = when (mime) {
                "video/quicktime" -> ".mov"
                "video/x-matroska" -> ".mkv"
                "video/webm" -> ".webm"
                "video/3gpp" -> ".3gp"
                else -> ".mp4"
            }
            val temp = File.createTempFile("post-export-", extension, cacheDir)
            output = temp
            val sha = MessageDigest.getInstance("SHA-256")
            var copied = 0L
            // A local file is read with FileDataSource. Cached data comes from a CacheDataSource
            // with no upstream, so it reads only what the cache already holds.
            val source = if (file != null) {
                FileDataSource()
            } else {
                CacheDataSource.Factory()
                    .setCache(cache!!)
                    .setUpstreamDataSourceFactory(null)
                    .createDataSource()
            }
            try {
                // The key on the DataSpec selects the cache entry. For a local file, the URI is
                // the file itself.
                source.open(
                    DataSpec.Builder()
                        .setUri(file?.let(Uri::fromFile) ?: Uri.parse("https://media-one.example/"))
                        .setKey(key)
                        .setLength(length)
                        .build(),
                )
                temp.outputStream().use { stream ->
                    val buffer = ByteArray(64 * 1024)
                    // Reads at most 64 KiB per step and never past length. For example, with
                    // length 100_000 and 65_536 already copied, it asks for 34_464 bytes.
                    while (copied < length) {
                        // Checked before each chunk, so a reset or shutdownNow stops the copy
                        // within one read.
                        if (session != cacheSession || Thread.currentThread().isInterrupted) {
                            throw IllegalStateException("播放会话已结束，请重试保存")
                        }
                        val read = source.read(
                            buffer,
                            0,
                            minOf((64 * 1024).toLong(), length - copied).toInt(),
                        )
                        // If the data ends early, the loop stops here and the copied != length
                        // check below rejects the export.
                        if (read < 0) break
                        sha.update(buffer, 0, read)
                        stream.write(buffer, 0, read)
                        copied += read
                    }
                }
            } finally {
                source.close()
            }
            // Lowercase hex, the same form the expected digest is required to have.
            val actual = sha.digest().joinToString("") { "%02x".format(it) }
            if (copied != length || actual != digest) {
                throw IllegalStateException("视频缓存校验未通过，请重新缓存后再保存")
            }
            // The session is checked again after hashing, so nothing is saved for a session that
            // ended during the copy.
            if (session != cacheSession) throw IllegalStateException("播放会话已结束，请重试保存")
            MediaExporter.saveToGallery(this, temp, mime)
            sendExportResult(client, requestId)
            temp.delete()
            // exportBusy is only touched on the main thread, so it is cleared through a post.
            main.post { exportBusy = false }
        } catch (error: Exception) {
            // Each exception class gets its own user-facing message. Any other exception sends its
            // own message, or a generic one if that message is null.
            sendExportResult(client, requestId, when (error) {
                is FileNotFoundException -> "缓存文件已释放，请重新缓存后再保存"
                is IOException -> "保存未完成，请检查可用存储空间后重试"
                else -> error.message ?: "保存未完成，请重试"
            })
            output?.delete()
            main.post { exportBusy = false }
        } catch (error: Throwable) {
            // Throwables that are not Exceptions still delete the temp file and release
            // exportBusy, then propagate.
            output?.delete()
            main.post { exportBusy = false }
            throw error
        }
    }

    /**
     * A null error means success. Delivery failures are ignored.
     */
    private fun sendExportResult(client: Messenger, requestId: String, error: String? = null) {
        runCatching {
            val result = Message.obtain(null, MSG_EXPORT_RESULT)
            result.data = Bundle().apply {
                putString("requestId", requestId)
                putString("error", error)
            }
            client.send(result)
        }
    }

    /**
     * true crops the video to fill the surface. false fits the whole frame inside it.
     */
    private fun getScalingMode(cover: Boolean): Int =
        if (cover) C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
        else C.VIDEO_SCALING_MODE_SCALE_TO_FIT

    /**
     * Called from NetworkEventListener on OkHttp's threads. It sends one stats message per
     * reported call.
     */
    private fun sendDownloadStats(
        key: String,
        nodeIp: String?,
        statusCode: Int,
        bytes: Long,
        elapsedMs: Int,
        errorCode: String?,
    ) {
        val client = clientMessenger ?: return
        val message = Message.obtain(null, MSG_DOWNLOAD_STATS)
        message.data = Bundle().apply {
            putString("key", key)
            putString("nodeIp", nodeIp)
            putInt("statusCode", statusCode)
            // The byte count is capped at Int.MAX_VALUE so it fits an int extra.
            putInt("bytes", bytes.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
            // Clamped to 0..600_000 ms, so a call longer than ten minutes reports 600_000.
            putInt("elapsedMs", elapsedMs.coerceIn(0, 600_000))
            // Success needs both a null error code and a 2xx status.
            putBoolean("success", errorCode == null && statusCode in 200..299)
            putString("errorCode", errorCode)
            putString("kind", "video")
        }
        runCatching { client.send(message) }
    }

    private fun sendErrorCode(code: String) {
        runCatching {
            clientMessenger?.send(Message.obtain(null, MSG_ERROR).apply { data = Bundle().apply { putString("code", code) } })
        }
    }

    // Starts a background hash check once the whole video sits in the cache.
    private fun scheduleVerification() {
        // A null future counts as idle. A future that is still running, or a cache that is already
        // verified, skips the call.
        if (cacheFuture?.isDone == false || cacheVerified) return
        val key = cacheKey
        val length = contentLength
        // These values are copied so the background job hashes against this session's snapshot.
        val session = cacheSession
        val digest = expectedCacheSha256
        if (length <= 0 || !Regex("[a-f0-9]{64}").matches(digest)) return
        val cache = VideoCacheStore.getInstance(this)
        // The store itself must confirm every byte is present, whatever cachedBytes says.
        if (!cache.isCached(key, 0, length)) return
        cacheFuture = executor.submit { verifyCachedFile(cache, key, length, session, digest) }
    }

    private fun verifyCachedFile(
        cache: SimpleCache,
        key: String,
        length: Long,
        session: Long,
        digest: String,
    ) {
        // matched is null when hashing throws, and onCacheVerified ignores that result.
        val matched = runCatching {
            val sha = MessageDigest.getInstance("SHA-256")
            var copied = 0L
            val source = CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(null)
                .createDataSource()
            try {
                source.open(DataSpec.Builder().setUri("https://media-one.example/").setKey(key).setLength(length).build())
                val buffer = ByteArray(64 * 1024)
                while (copied < length) {
                    // Because runCatching is inline, this return leaves verifyCachedFile entirely.
                    // Nothing is posted for an interrupted or outdated job.
                    if (Thread.currentThread().isInterrupted || session != cacheSession) return
                    val read = source.read(buffer, 0, minOf(buffer.size.toLong(), length - copied).toInt())
                    if (read < 0) break
                    sha.update(buffer, 0, read)
                    copied += read
                }
            } finally {
                source.close()
            }
            // True only when every expected byte was read and the hex digest equals the expected
            // one.
            copied == length && sha.digest().joinToString("") { "%02x".format(it) } == digest
        }.getOrNull()
        // Handed back to the main looper, where the session and key are compared again.
        main.post { onCacheVerified(session, key, matched, cache) }
    }

    // On a hash mismatch the cached resource is dropped and the client is told about it.
    private fun onCacheVerified(session: Long, key: String, matched: Boolean?, cache: SimpleCache) {
        // Outdated or failed results are dropped. With cacheVerified still false, a later tick can
        // schedule another check.
        if (session != cacheSession || key != cacheKey || matched == null) return
        if (matched) {
            cacheVerified = true
            return
        }
        // On a mismatch, playback stops, in-flight downloads are cancelled and the cached resource
        // is removed.
        player?.stop()
        httpClient?.dispatcher?.cancelAll()
        runCatching { cache.removeResource(key) }
        cachedBytes = 0
        // Makes the next tick query the cache again.
        lastCacheQueryAt = 0
        sendErrorCode("cache_integrity")
    }

    private fun resetSession() {
        // Bumped first so jobs that check cacheSession treat the session as ended before the
        // player and client are dropped.
        cacheSession++
        cacheFuture?.cancel(true)
        cacheFuture = null
        cacheVerified = false
        expectedCacheSha256 = ""
        main.removeCallbacks(positionTick)
        // Release errors are swallowed so the fields below are still cleared.
        player?.let {
            runCatching {
                it.stop()
                it.clearVideoSurface()
                it.release()
            }
        }
        player = null
        httpClient?.dispatcher?.cancelAll()
        httpClient = null
        session = ""
        viewId = -1
        clientMessenger = null
        localFile = null
        cacheKey = ""
        contentLength = 0
        cachedBytes = 0
        cacheBytes = 0
        lastCacheQueryAt = 0
        mediaSource = null
        retriedAfterError = false
    }

    private fun handlePlay(message: Message) {
        val data = message.data
        val isPreview = data.getBoolean("preview", false)
        // Set before any checks, so even a rejected request redirects later messages to this
        // sender.
        clientMessenger = message.replyTo

        val url = data.getString("url") ?: return
        val key = data.getString("key") ?: return
        val newSession = data.getString("session") ?: return
        val newViewId = data.getInt("viewId", -1)
        val playbackSha = data.getString("sha256") ?: return
        // getLong returns 0 when the key is missing, which fails the size > 0 check.
        val totalSize = data.getLong("size")
        val providedLocal = data.getString("localPath")
        val providedSha = data.getString("localSha256") ?: ""
        val providedSize = data.getLong("localSize")
        val providedMime = data.getString("localMime") ?: "video/mp4"
        // Preview files must be regular files directly inside the upload staging folder.
        val validatedLocal = if (isPreview && providedLocal != null) runCatching {
            val source = File(providedLocal)
            val canonical = source.canonicalFile
            val staging = File(filesDir, "pulse_media/upload-staging").canonicalFile
            // The given path must not be a symlink. Its canonical parent must be the staging
            // folder and its name must match the pattern. Its size must equal providedSize and lie
            // within 1..1_073_741_824 bytes.
            if (
                !Files.isSymbolicLink(source.toPath()) &&
                canonical.parentFile == staging &&
                canonical.name.matches(Regex("[a-f0-9-]{36}\\.bin")) &&
                canonical.isFile && canonical.length() == providedSize &&
                providedSize in 1..(1024L * 1024L * 1024L)
            ) canonical else null
        }.getOrNull() else null
        // Preview plays skip this check. Other plays need a URL matching the allowed pattern, a
        // 64-character hex hash and a positive size.
        val isUrlValid = url.matches(Regex("https://(?:media-two\\.example|media-one\\.example)(?::443)?/chat/[0-9a-f-]{36}/[0-9a-f]{32}-playback\\.mp4")) &&
            playbackSha.matches(Regex("[a-f0-9]{64}")) &&
            totalSize > 0L
        val surface = data.getParcelable<Surface>("surface")
        // Without a valid surface, the message does nothing beyond updating clientMessenger.
        if (surface?.isValid == true) {
            // Any failed check sends invalid_source and leaves the current session untouched.
            if (
                !(isPreview || isUrlValid) ||
                (isPreview && validatedLocal == null) ||
                !key.matches(Regex("[a-f0-9]{64}")) ||
                newSession.isBlank() ||
                newViewId < 0
            ) {
                sendErrorCode("invalid_source")
                return
            }
            // Same session: only rebind the surface and apply the new view settings.
            if (session == newSession && player != null) {
                viewId = newViewId
                clientMessenger = message.replyTo
                // If the surface cannot be set, the remaining view settings are skipped.
                if (runCatching { player?.setVideoSurface(surface) }.isFailure) return
                player?.apply {
                    setVideoScalingMode(getScalingMode(data.getBoolean("cover", false)))
                    repeatMode = if (data.getBoolean("loop", false)) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
                    applyAudio(this, data.getBoolean("muted", true))
                }
                if (data.getBoolean("autoplay", false)) player?.play()
                return
            }
            // A different session starts from a clean state, which is then filled from the
            // message.
            resetSession()
            clientMessenger = message.replyTo
            session = newSession
            viewId = newViewId
            cacheKey = key
            contentLength = totalSize
            expectedCacheSha256 = playbackSha
            loadStartedAt = SystemClock.elapsedRealtime()
            firstFrameAt = -1
            seekGeneration = 0
            cachedBytes = 0
            lastCacheQueryAt = 0
            retriedAfterError = false
            localSha256 = providedSha
            // A MIME type that does not start with "video/" falls back to "video/mp4".
            localMime = providedMime.takeIf { it.startsWith("video/") } ?: "video/mp4"
            // Other local files are accepted anywhere below the app's files folder.
            val safeLocal = validatedLocal ?: providedLocal?.let { path ->
                runCatching { val source = File(path); val local = filesDir.canonicalFile; val file = source.canonicalFile; if (
                    !file.path.startsWith(local.path + File.separator) ||
                    !file.isFile || file.length() != providedSize || providedSize <= 0 ||
                    !providedSha.matches(Regex("[a-f0-9]{64}"))
                ) null else file }.getOrNull()
            }
            // A path that fails these checks leaves localFile null, so a non-preview play uses the
            // network source. A preview play always reaches here with validatedLocal set.
            localFile = safeLocal

            // Preview plays build no network source, so they have nothing to fall back to on
            // error.
            if (!isPreview) {
                // Redirects are not followed, so a redirect response ends the call. Each call gets
                // its own stats listener bound to this session and key.
                val client = OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(45, TimeUnit.SECONDS)
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .eventListenerFactory { _ -> NetworkEventListener(this, newSession, key) }
                    .build()
                httpClient = client
                val upstream = OkHttpDataSource.Factory(client)
                val cache = VideoCacheStore.getInstance(this)
                // Writes go to the cache in 256 KiB fragments. The wrapper below adds the
                // fragmentation flag to every request.
                val cacheFactory = CacheDataSource.Factory()
                    .setCache(cache)
                    .setUpstreamDataSourceFactory(upstream)
                    .setCacheWriteDataSinkFactory(
                        CacheDataSink.Factory()
                            .setCache(cache)
                            .setFragmentSize(256L * 1024),
                    )
                    .setFlags(0)
                mediaSource = ProgressiveMediaSource.Factory(
                    DataSource.Factory {
                        // A fresh wrapped source is created each time the media source asks for
                        // one.
                        FragmentedCacheDataSource(cacheFactory.createDataSource())
                    },
                ).createMediaSource(
                    MediaItem.Builder().setUri(url).setMimeType(MimeTypes.VIDEO_MP4).setCustomCacheKey(key).build(),
                )
            }
            // Buffering uses a 4_000 ms minimum and a 15_000 ms maximum. Playback starts after 500
            // ms are buffered, or after 1_000 ms following a rebuffer.
            val created = ExoPlayer.Builder(this, DefaultRenderersFactory(this).setEnableDecoderFallback(true))
                .setHandleAudioBecomingNoisy(true)
                .setLoadControl(DefaultLoadControl.Builder().setBufferDurationsMs(4_000, 15_000, 500, 1_000).build())
                .build()
            player = created
            created.apply {
                setVideoSurface(surface)
                setVideoScalingMode(getScalingMode(data.getBoolean("cover", false)))
                repeatMode = if (data.getBoolean("loop", false)) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
                applyAudio(this, data.getBoolean("muted", true))
                addListener(object : Player.Listener {
                    override fun onRenderedFirstFrame() {
                        // The identity check ignores callbacks from a player that has since been
                        // replaced.
                        if (
                            this@PostVideoPlaybackService.player === this@apply &&
                            firstFrameAt < 0
                        ) {
                            // Recorded once per session, because firstFrameAt goes back to -1 only
                            // when a new session starts.
                            firstFrameAt = (
                                SystemClock.elapsedRealtime() - loadStartedAt
                            ).coerceAtLeast(0)
                        }
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        if (this@PostVideoPlaybackService.player !== this@apply) return
                        // A failing local file falls back once to the network source.
                        val usingLocal = localFile != null
                        val retrySource = mediaSource
                        // Only non-preview plays have mediaSource, so preview errors go straight
                        // to the client.
                        if (usingLocal && !retriedAfterError && retrySource != null) {
                            retriedAfterError = true
                            localFile = null
                            // Position and playWhenReady are kept, so playback resumes where the
                            // local file failed.
                            val position = currentPosition.coerceAtLeast(0)
                            val ready = playWhenReady
                            setMediaSource(retrySource, position)
                            prepare()
                            if (ready) play() else pause()
                            return
                        }
                        // Errors after the fallback, or while already on the network source, send
                        // the player's error code name.
                        sendErrorCode(error.errorCodeName)
                    }
                })
                localFile?.let {
                    val item = MediaItem.Builder().setUri(Uri.fromFile(it)).setMimeType(localMime)
                    if (isPreview) {
                        val start = data.getLong("previewStartMs", 0)
                        // Missing bounds default to 0 and 3_600_000 ms. The end must come after
                        // the start and be at most one hour.
                        val end = data.getLong("previewEndMs", 3_600_000)
                        if (start < 0 || end <= start || end > 3_600_000) {
                            sendErrorCode("invalid_preview_range")
                            // resetSession releases the new player, and the return skips prepare
                            // and the tick.
                            resetSession()
                            return
                        }
                        item.setClippingConfiguration(MediaItem.ClippingConfiguration.Builder().setStartPositionMs(start).setEndPositionMs(end).build())
                    }
                    // Local files are read straight from disk, not through the cache.
                    setMediaSource(ProgressiveMediaSource.Factory { FileDataSource() }.createMediaSource(item.build()))
                } ?: setMediaSource(mediaSource!!)
            }
            player?.prepare()
            // Any pending tick is removed first so only one tick loop runs.
            main.removeCallbacks(positionTick)
            main.post(positionTick)
            if (data.getBoolean("autoplay", false)) player?.play()
        }
    }

    /**
     * The service sends MSG_DOWNLOAD_STATS, MSG_ERROR, MSG_POSITION and MSG_EXPORT_RESULT. The
     * other codes are handled by main.
     */
    companion object {
        const val MSG_PLAY = 1
        const val MSG_RESUME = 2
        const val MSG_PAUSE = 3
        const val MSG_AUDIO = 4
        const val MSG_CLEANUP = 5
        const val MSG_DOWNLOAD_STATS = 6
        const val MSG_ERROR = 7
        const val MSG_POSITION = 8
        const val MSG_SEEK = 9
        const val MSG_SPEED = 10
        const val MSG_EXPORT = 11
        const val MSG_EXPORT_RESULT = 12
        const val MSG_DETACH = 13
    }
}
