/*
 * Serves a Flutter method channel that inspects staged video files and re-encodes them into
 * size-limited H.264/AAC files, with optional trimming, rotation, centre cropping and audio
 * removal. Each call first passes resolveStagedFile for path checks. Metadata reads and thumbnails
 * then run on a single-thread executor, and the work returns through the main-looper handler
 * either to answer the result or to start a Media3 Transformer. Only one compression runs at a
 * time: pendingResult, transformer and tempFile describe that job, and the completion, error,
 * cancel and failure paths all clear them. The closed flag, set by dispose, turns away new calls
 * and stops the progress polling.
 */
package com.calnotro.social.pulse_app

import android.app.Activity
import android.graphics.Bitmap
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.SonicAudioProcessor
import androidx.media3.effect.Crop
import androidx.media3.effect.Presentation
import androidx.media3.effect.ScaleAndRotateTransformation
import androidx.media3.transformer.AudioEncoderSettings
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import unnamed.ErrorLogger

class VideoPreparationBridge(
    private val activity: Activity,
    private val channel: MethodChannel,
) {
    /**
     * Main-looper handler that carries executor results back to the channel thread and schedules
     * the progress poller.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single worker thread, so inspections and the infoCache it touches never run concurrently.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Set once by dispose; read from both threads, hence atomic.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Reused for every getProgress call; it holds the latest percent reading.
     */
    private val progressHolder = ProgressHolder()
    /**
     * Keyed by file path, with size and modification time as the freshness check; insertion order
     * lets the oldest entry be evicted first.
     */
    private val infoCache = LinkedHashMap<String, VideoInfo>()

    /**
     * Non-null only while an export is running; the poller and the cancel paths key off it.
     */
    private var transformer: Transformer? = null
    /**
     * The caller waiting on the current compression; listeners compare against it by identity to
     * tell whether their job is still the current one.
     */
    private var pendingResult: MethodChannel.Result? = null
    /**
     * Output file of the running export, deleted on cancel or failure so no partial output is left
     * in the staging directory.
     */
    private var tempFile: File? = null

    /**
     * Reports export progress to Dart every 350 ms until the transformer is cleared or the bridge
     * is closed.
     */
    private inner class ProgressPoller : Runnable {
        override fun run() {
            val currentTransformer = transformer ?: return
            try {
                // getProgress fills progressHolder only when the state is
                // PROGRESS_STATE_AVAILABLE; other states send nothing on this tick.
                if (currentTransformer.getProgress(progressHolder) ==
                    Transformer.PROGRESS_STATE_AVAILABLE
                ) {
                    channel.invokeMethod(
                        "compressionProgress",
                        mapOf("percent" to progressHolder.progress),
                    )
                }
            } catch (_: IllegalStateException) {
            }
            // Rescheduling stops by itself once a finish path nulls transformer, so no separate
            // stop flag is needed.
            if (transformer != null && !closed.get()) {
                handler.postDelayed(this, 350)
            }
        }
    }

    private val progressPoller = ProgressPoller()

    fun dispose() {
        // compareAndSet makes dispose idempotent; a second call returns without cancelling again.
        if (!closed.compareAndSet(false, true)) {
            return
        }
        // Cancels before shutting the executor down so any waiting compression result is answered
        // and its temp file removed.
        cancelTransform("已取消视频处理")
        executor.shutdownNow()
    }

    fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // "inspect" and "frame" share one handler, since both return metadata plus a thumbnail
        // taken at positionMs.
        when (call.method) {
            "inspect", "frame" -> handleInspect(call, result)
            "compress" -> handleCompress(call, result)
            "cancel" -> {
                cancelTransform("已取消视频处理")
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Runs on the channel thread; the file work itself is handed to the executor.
     */
    private fun handleInspect(call: MethodCall, result: MethodChannel.Result) {
        if (closed.get()) {
            result.error("closed", "视频编辑暂不可用", null)
            return
        }
        // resolveStagedFile returns null for a rejected path and throws only on I/O errors while
        // resolving, so a null file still reaches the executor.
        val file = try {
            resolveStagedFile(call.argument<String>("path"))
        } catch (error: Exception) {
            result.error("invalid_source", "视频暂存文件不可用", null)
            return
        }
        executor.execute { runInspect(file, call, result) }
    }

    /**
     * A null file makes file!! throw, which is caught below and reported as inspect_failed.
     */
    private fun runInspect(file: File?, call: MethodCall, result: MethodChannel.Result) {
        try {
            val info = inspectVideo(file!!)
            // positionMs defaults to 0; maxEdge defaults to 720 and is clamped, so 50 becomes 96
            // and 2000 becomes 720.
            val positionMs = call.argument<Number>("positionMs")?.toLong() ?: 0L
            val maxWidth = (call.argument<Number>("maxEdge")?.toInt() ?: 720).coerceIn(96, 720)
            val thumbnail = extractThumbnail(file, info, positionMs, maxWidth)
            val payload = mapOf(
                "width" to info.width,
                "height" to info.height,
                "durationMs" to info.durationMs,
                "hasAudio" to info.hasAudio,
                "byteSize" to info.sizeBytes,
                "thumbnail" to thumbnail,
            )
            // Re-checks closed after the slow work, because dispose may have run while the
            // executor was busy.
            handler.post {
                if (closed.get()) {
                    result.error("closed", "视频编辑已关闭", null)
                } else {
                    result.success(payload)
                }
            }
        } catch (_: Exception) {
            handler.post {
                result.error("inspect_failed", "视频无法读取，原片已保留", null)
            }
        }
    }

    /**
     * Takes pendingResult on the channel thread before queueing the work, so a second compress
     * arriving during inspection is already turned away as busy.
     */
    private fun handleCompress(call: MethodCall, result: MethodChannel.Result) {
        if (closed.get()) {
            result.error("closed", "视频处理暂不可用", null)
            return
        }
        if (pendingResult != null) {
            result.error("busy", "正在处理另一个视频", null)
            return
        }
        val file = try {
            resolveStagedFile(call.argument<String>("path"))
        } catch (error: Exception) {
            result.error("invalid_source", "视频暂存文件不可用", null)
            return
        }
        pendingResult = result
        executor.execute { runCompress(file, result, call) }
    }

    /**
     * Only the metadata inspection runs here; the Transformer is built and started on the main
     * thread through handler.post.
     */
    private fun runCompress(file: File?, result: MethodChannel.Result, call: MethodCall) {
        try {
            val info = inspectVideo(file!!)
            handler.post { startCompression(call, result, file, info) }
        } catch (_: Exception) {
            handler.post { reportCompressFailure(result) }
        }
    }

    private fun startCompression(
        call: MethodCall,
        result: MethodChannel.Result,
        file: File,
        info: VideoInfo,
    ) {
        // Cancel or dispose may have answered and cleared this result while inspection ran; in
        // that case nothing is started.
        if (pendingResult !== result || closed.get()) {
            return
        }
        try {
            compressVideo(call, result, file, info)
        } catch (error: Exception) {
            // Any exception from building or starting the export clears the job state and reports
            // the message, or a default message when it is null.
            failTransform(result, error.message ?: "视频处理未完成")
        }
    }

    private fun reportCompressFailure(result: MethodChannel.Result) {
        // Failure is reported only if this result still owns the job, so an already-cancelled
        // caller is not answered twice.
        if (pendingResult === result) {
            failTransform(result, "视频无法读取，原片已保留")
        }
    }

    // 只接受暂存目录下直接存放、命名合规且大小在 1 字节到 1GB 之间的文件。
    private fun resolveStagedFile(path: String?): File? {
        // The staging root is created if it does not exist and canonicalised, so the parent
        // comparison below matches resolved candidate paths.
        val root = File(activity.filesDir, "pulse_media/upload-staging").apply { mkdirs() }
            .canonicalFile
        val candidate = File(path.orEmpty())
        // A symbolic link is refused before canonicalisation, which would otherwise follow the
        // link.
        if (Files.isSymbolicLink(candidate.toPath())) {
            ErrorLogger.report("视频暂存文件不可用")
            return null
        }
        val resolved = candidate.canonicalFile
        // Accepts a 36-character lowercase hex-and-dash name with a .bin suffix, which is the form
        // UUID.randomUUID().toString() produces.
        val validName = resolved.name.matches(Regex("[a-f0-9-]{36}\\.bin"))
        // The parent must equal the root exactly, so files in subdirectories are refused; the size
        // limit is 1 byte to 1,073,741,824 bytes (1 GiB).
        if (resolved.parentFile != root || !resolved.isFile ||
            !validName || resolved.length() !in 1..1_073_741_824
        ) {
            ErrorLogger.report("视频暂存文件不可用")
            return null
        }
        return resolved
    }

    /**
     * Runs only on the executor thread, so infoCache is never accessed concurrently.
     */
    private fun inspectVideo(file: File): VideoInfo {
        // A cached entry is reused only while the file's length and modification time are
        // unchanged; otherwise the file is read again.
        infoCache[file.path]?.let { cached ->
            if (cached.sizeBytes == file.length() && cached.modifiedTime == file.lastModified()) {
                return cached
            }
        }
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(file.path)
            val rotation = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION,
            )?.toIntOrNull() ?: 0
            val rawWidth = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
            )?.toIntOrNull() ?: 0
            val rawHeight = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
            )?.toIntOrNull() ?: 0
            val durationMs = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_DURATION,
            )?.toLongOrNull() ?: 0L
            // Zero from missing metadata falls outside these ranges, so files without readable
            // dimensions or duration are rejected; the limits are 8192 px per side and one hour.
            if (rawWidth !in 1..8192 || rawHeight !in 1..8192 || durationMs !in 1..3_600_000) {
                throw IllegalArgumentException("视频尺寸或时长无效")
            }
            // 按旋转角度换算成显示方向的宽高。
            val width = if (rotation % 180 == 0) rawWidth else rawHeight
            // Any rotation of 90 or 270 swaps the sides: raw 1920x1080 with rotation 90 becomes
            // width 1080, height 1920.
            val height = if (rotation % 180 == 0) rawHeight else rawWidth
            val hasAudio = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO,
            ) == "yes"
            // isCompatibleVideo opens the file a second time; its verdict is cached together with
            // the dimensions.
            val info = VideoInfo(
                file.length(),
                file.lastModified(),
                width,
                height,
                durationMs,
                hasAudio,
                isCompatibleVideo(file),
            )
            // Keeps at most 8 entries by dropping the earliest inserted key before adding a new
            // one.
            if (infoCache.size >= 8) {
                infoCache.remove(infoCache.keys.first())
            }
            infoCache[file.path] = info
            return info
        } finally {
            retriever.release()
        }
    }

    /**
     * True only for an MP4 that can be sent unchanged: longer side at most 1280, shorter side at
     * most 720, no rotation, an AVC track with a declared frame rate of at most 30, and only AAC
     * audio. Any exception counts as incompatible.
     */
    private fun isCompatibleVideo(file: File): Boolean {
        val metadata = MediaMetadataRetriever()
        val extractor = MediaExtractor()
        return try {
            metadata.setDataSource(file.path)
            if (metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE) !=
                "video/mp4"
            ) {
                return false
            }
            val rotation = metadata.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION,
            )?.toIntOrNull() ?: 0
            val width = metadata.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
            )?.toIntOrNull() ?: return false
            val height = metadata.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
            )?.toIntOrNull() ?: return false
            // Uses raw stored dimensions; rotation % 360 != 0 rejects any rotated file, so
            // 1280x720 at rotation 0 passes while 720x1280 at rotation 90 does not.
            if (maxOf(width, height) > 1280 || minOf(width, height) > 720 || rotation % 360 != 0) {
                return false
            }

            extractor.setDataSource(file.path)
            var videoCompatible = false
            var frameRateChecked = false
            var audioCompatible = false
            for (trackIndex in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(trackIndex)
                // Any audio track that is not AAC rejects the file at once; non-audio tracks of
                // other types are ignored.
                when (format.getString(MediaFormat.KEY_MIME)) {
                    MediaFormat.MIMETYPE_VIDEO_AVC -> {
                        // A missing frame-rate key does not reject the file by itself, but it
                        // leaves frameRateChecked false, so the file ends up incompatible.
                        if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                            if (format.getInteger(MediaFormat.KEY_FRAME_RATE) > 30) {
                                return false
                            }
                            frameRateChecked = true
                        }
                        videoCompatible = true
                    }
                    MediaFormat.MIMETYPE_AUDIO_AAC -> audioCompatible = true
                    else -> {
                        val mime = format.getString(MediaFormat.KEY_MIME).orEmpty()
                        if (mime.startsWith("audio/")) {
                            return false
                        }
                    }
                }
            }
            // When no AAC track was found, the file still passes if the metadata does not report
            // audio at all.
            videoCompatible && frameRateChecked && (
                audioCompatible ||
                    metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) != "yes"
                )
        } catch (error: Exception) {
            false
        } finally {
            // Both native readers are released on every path, including the early returns inside
            // try.
            extractor.release()
            metadata.release()
        }
    }

    private fun extractThumbnail(
        file: File,
        info: VideoInfo,
        positionMs: Long,
        edge: Int,
    ): ByteArray? {
        // Returns null below API 27 because getScaledFrameAtTime is only available from there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            return null
        }
        val retriever = MediaMetadataRetriever()
        var frame: Bitmap? = null
        val frameOption = MediaMetadataRetriever.OPTION_CLOSEST
        return try {
            retriever.setDataSource(file.path)
            // Scales the longer side down to edge, never up: 1920x1080 with edge 720 gives scale
            // 0.375 and a 720x405 frame; each side is kept at least 2.
            val scale = minOf(1.0, edge.toDouble() / maxOf(info.width, info.height))
            val targetWidth = (info.width * scale).toInt().coerceAtLeast(2)
            val targetHeight = (info.height * scale).toInt().coerceAtLeast(2)
            // The position is clamped to 0 through durationMs-1 and converted to microseconds;
            // OPTION_CLOSEST decodes the frame nearest that time, not only a key frame.
            frame = retriever.getScaledFrameAtTime(
                positionMs.coerceIn(0, info.durationMs - 1) * 1000,
                frameOption,
                targetWidth,
                targetHeight,
            )
            // JPEG at quality 80; a null frame or a failed encode yields null, which the payload
            // sends as a missing thumbnail.
            ByteArrayOutputStream().use { output ->
                val encoded = frame?.compress(Bitmap.CompressFormat.JPEG, 80, output) == true
                if (encoded) {
                    output.toByteArray()
                } else {
                    null
                }
            }
        } catch (error: Exception) {
            null
        } finally {
            // The bitmap is recycled after its bytes are copied out, so only the byte array leaves
            // this method.
            frame?.recycle()
            retriever.release()
        }
    }

    /**
     * Runs on the main thread and expects pendingResult to hold result; it either answers at once
     * with the source or starts an export whose listener answers later.
     */
    private fun compressVideo(
        call: MethodCall,
        result: MethodChannel.Result,
        source: File,
        info: VideoInfo,
    ) {
        // Re-checks the size and time captured at inspection, so a file replaced in between is not
        // processed with stale dimensions.
        if (source.length() != info.sizeBytes || source.lastModified() != info.modifiedTime) {
            ErrorLogger.report("视频已变化，请重新选择")
            return failTransform(result, "视频已变化，请重新选择")
        }
        val removeAudio = call.argument<Any>("removeAudio") == true
        val startMs = call.argument<Number>("startMs")?.toLong() ?: 0L
        val endMs = call.argument<Number>("endMs")?.toLong() ?: info.durationMs
        // The trimmed range must be at least 1 s, or the whole clip when it is shorter: a 600 ms
        // video needs start 0 and end 600.
        val minimumDurationMs = minOf(1_000L, info.durationMs)
        if (startMs < 0L || endMs > info.durationMs || endMs - startMs < minimumDurationMs) {
            ErrorLogger.report("视频裁剪范围无效")
            return failTransform(result, "视频裁剪范围无效")
        }
        val aspectRatio = call.argument<Number>("aspectRatio")?.toDouble()
        // NaN and infinite values are refused, and the ratio must lie between 1:4 and 4:1.
        if (aspectRatio != null &&
            (!aspectRatio.isFinite() || aspectRatio < 0.25 || aspectRatio > 4.0)
        ) {
            ErrorLogger.report("视频比例无效")
            return failTransform(result, "视频比例无效")
        }
        val requestedRotation = call.argument<Number>("rotationDegrees")?.toInt() ?: 0
        if (requestedRotation !in setOf(0, 90, 180, 270)) {
            ErrorLogger.report("视频旋转角度无效")
            return failTransform(result, "视频旋转角度无效")
        }
        // 应用请求的旋转后的宽高。
        val storedWidth = if (requestedRotation % 180 == 0) info.width else info.height
        // Sides after the requested rotation: 1920x1080 rotated 90 gives 1080x1920, a source ratio
        // of 0.5625.
        val storedHeight = if (requestedRotation % 180 == 0) info.height else info.width
        val sourceAspectRatio = storedWidth.toDouble() / storedHeight.toDouble()
        // A tolerance of 0.001 treats a rounded value such as 1.778 as equal to 16:9, so no crop
        // is added.
        val requestedAspectChanged = aspectRatio != null &&
            abs(aspectRatio - sourceAspectRatio) > 0.001
        // Any real edit forces a re-encode; without one, an export happens only to make an
        // incompatible file compatible.
        val requiresReencode = (removeAudio && info.hasAudio) || startMs > 0L ||
            endMs < info.durationMs || requestedAspectChanged || requestedRotation != 0
        // A compatible file with no edits is returned as it is, without being copied.
        if (info.isCompatible && !requiresReencode) {
            pendingResult = null
            result.success(
                mapOf(
                    "path" to source.path,
                    "byteSize" to info.sizeBytes,
                    "compressed" to false,
                    "alreadyCompatible" to true,
                    "durationMs" to info.durationMs,
                ),
            )
            return
        }

        val effects = mutableListOf<Effect>()
        if (requestedRotation != 0) {
            // Rotation comes first, so the crop and the scaling below act on the rotated frame,
            // matching the storedWidth and storedHeight used for the ratio. The value passed is
            // 360 minus the request, so 90 passes 270.
            effects +=
                ScaleAndRotateTransformation.Builder()
                    .setRotationDegrees(((360 - requestedRotation) % 360).toFloat())
                    .build()
        }
        // 居中裁剪到目标比例，边界为归一化坐标。
        if (requestedAspectChanged && aspectRatio != null) {
            // For 16:9 (1.778) cut to 1.0, halfCrop is 0.5625, keeping the middle 56.25% of the
            // width and the full height.
            if (aspectRatio < sourceAspectRatio) {
                val halfCrop = (aspectRatio / sourceAspectRatio).toFloat()
                effects += Crop(-halfCrop, halfCrop, -1f, 1f)
            } else {
                // The taller case keeps full width: 9:16 (0.5625) cut to 1.0 keeps the middle
                // 56.25% of the height.
                val halfCrop = (sourceAspectRatio / aspectRatio).toFloat()
                effects += Crop(-1f, 1f, -halfCrop, halfCrop)
            }
        }

        // Without a requested ratio the source ratio is kept, so the crop branch above adds
        // nothing.
        val targetAspectRatio = aspectRatio ?: sourceAspectRatio
        // Height left after cropping: when the target is wider, the width is kept and the height
        // shrinks, e.g. 1080x1920 cut to 1.0 leaves 1080.
        val croppedHeight = if (targetAspectRatio > sourceAspectRatio) {
            storedWidth / targetAspectRatio
        } else {
            storedHeight.toDouble()
        }
        // Fits the output within 720x1280 in either orientation: at 16:9 the limit is min(720,
        // 1280/1.778 = 720) = 720, and at 9:16 it is min(1280, 720/0.5625 = 1280) = 1280.
        val maxHeight = if (targetAspectRatio < 1.0) {
            minOf(1280.0, 720.0 / targetAspectRatio)
        } else {
            minOf(720.0, 1280.0 / targetAspectRatio)
        }
        // 取裁剪后高度与上限中的较小者，并向下取偶数。
        val targetHeight = minOf(croppedHeight, maxHeight).toInt().coerceAtLeast(2) / 2 * 2
        // Presentation scales to this height and keeps the aspect ratio; the height is rounded
        // down to even, so 405 becomes 404.
        effects += Presentation.createForHeight(targetHeight)

        // The clipping range uses the same start and end that were validated against durationMs
        // above.
        val clipping = MediaItem.ClippingConfiguration.Builder()
            .setStartPositionMs(startMs)
            .setEndPositionMs(endMs)
            .build()
        val mediaItem = MediaItem.Builder()
            .setUri(Uri.fromFile(source))
            .setClippingConfiguration(clipping)
            .build()
        // Resamples audio to 48 kHz before encoding; it is left out when audio is removed.
        val audioProcessor = SonicAudioProcessor().apply { setOutputSampleRateHz(48_000) }
        val editedItem = EditedMediaItem.Builder(mediaItem)
            .setRemoveAudio(removeAudio)
            .setFrameRate(30)
            .setEffects(
                Effects(
                    if (removeAudio) emptyList() else listOf<AudioProcessor>(audioProcessor),
                    effects,
                ),
            )
            .build()

        // A random UUID name in the staging directory matches the pattern resolveStagedFile
        // accepts, so the output can itself be passed back as a staged path.
        val output = File(source.parentFile, "${UUID.randomUUID()}.bin")
        // Recorded before start so cancelTransform or failTransform can delete a partial output.
        tempFile = output
        // Fallback lets the encoder factory pick other settings when the device cannot meet these;
        // the requested video is 2 Mbps AVC Baseline level 3.1 and the audio is 128 kbps AAC-LC.
        val encoderFactory = DefaultEncoderFactory.Builder(activity)
            .setEnableFallback(true)
            .setRequestedVideoEncoderSettings(
                VideoEncoderSettings.Builder()
                    .setBitrate(2_000_000)
                    // Baseline 配置，并禁用 B 帧。
                    .setEncodingProfileLevel(
                        MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline,
                        MediaCodecInfo.CodecProfileLevel.AVCLevel31,
                    )
                    .setMaxBFrames(0)
                    .build(),
            )
            .setRequestedAudioEncoderSettings(
                AudioEncoderSettings.Builder()
                    .setBitrate(128_000)
                    // 采样率已由 SonicAudioProcessor 统一为 48 kHz。
                    .setProfile(MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                    .build(),
            )
            .build()
        val createdTransformer = Transformer.Builder(activity)
            .setVideoMimeType(MimeTypes.VIDEO_H264)
            .setAudioMimeType(MimeTypes.AUDIO_AAC)
            .setEncoderFactory(encoderFactory)
            .addListener(
                object : Transformer.Listener {
                    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                        // A finished job that no longer owns pendingResult was cancelled or
                        // replaced; its output is deleted and no one is answered.
                        if (pendingResult !== result) {
                            output.delete()
                            return
                        }
                        // Clears the job state before answering, so a new compress can start as
                        // soon as Dart receives the result.
                        handler.removeCallbacks(progressPoller)
                        transformer = null
                        tempFile = null
                        val ownedResult = pendingResult
                        pendingResult = null
                        // Refuses an empty output or one larger than 1 GiB, the same limit used
                        // for staged input.
                        if (!output.isFile || output.length() !in 1..1_073_741_824) {
                            output.delete()
                            ownedResult?.error("export_invalid", "编辑后文件无效或超过1GB，原片已保留", null)
                            return
                        }
                        // This check applies only to exports made for compatibility, never to
                        // edited output.
                        if (!requiresReencode && output.length() >= info.sizeBytes) {
                            // 转码后没有变小时改用原片。
                            output.delete()
                            ownedResult?.success(
                                mapOf(
                                    "path" to source.path,
                                    "byteSize" to info.sizeBytes,
                                    "compressed" to false,
                                    "durationMs" to info.durationMs,
                                ),
                            )
                            return
                        }
                        // The reported duration is the trimmed span, e.g. a start of 2,000 and an
                        // end of 7,500 give 5,500 ms.
                        ownedResult?.success(
                            mapOf(
                                "path" to output.path,
                                "byteSize" to output.length(),
                                "compressed" to true,
                                "durationMs" to endMs - startMs,
                            ),
                        )
                    }

                    override fun onError(
                        composition: Composition,
                        exportResult: ExportResult,
                        exportException: ExportException,
                    ) {
                        // Same ownership check as onCompleted: errors from a job that no longer
                        // owns pendingResult only remove its output.
                        if (pendingResult !== result) {
                            output.delete()
                            return
                        }
                        handler.removeCallbacks(progressPoller)
                        transformer = null
                        tempFile = null
                        output.delete()
                        val failedResult = pendingResult
                        pendingResult = null
                        failedResult?.error(
                            "export_failed",
                            "当前设备无法完成编辑，原片已保留，可直接发布原片",
                            null,
                        )
                    }
                },
            )
            .build()
        // Assigned before start and before the first poll, because the poller returns at once when
        // transformer is null.
        transformer = createdTransformer
        createdTransformer.start(editedItem, output.path)
        handler.post(progressPoller)
    }

    /**
     * Answers whatever caller is pending with the cancelled code, and does nothing to a result
     * when no job is pending.
     */
    private fun cancelTransform(message: String) {
        handler.removeCallbacks(progressPoller)
        try {
            // Exceptions from cancel are swallowed so the state below is always reset.
            transformer?.cancel()
        } catch (_: Throwable) {
        }
        transformer = null
        tempFile?.delete()
        tempFile = null
        val cancelledResult = pendingResult
        pendingResult = null
        cancelledResult?.error("cancelled", message, null)
    }

    /**
     * Unlike cancelTransform, answers the given result rather than pendingResult, with the
     * video_processing_failed code.
     */
    private fun failTransform(result: MethodChannel.Result, message: String) {
        handler.removeCallbacks(progressPoller)
        try {
            transformer?.cancel()
        } catch (_: Throwable) {
        }
        transformer = null
        tempFile?.delete()
        tempFile = null
        pendingResult = null
        result.error("video_processing_failed", message, null)
    }

    /**
     * Size and modification time form the fingerprint used for cache hits and for the re-check
     * before compressing; width and height are in display orientation.
     */
    private data class VideoInfo(
        val sizeBytes: Long,
        val modifiedTime: Long,
        val width: Int,
        val height: Int,
        val durationMs: Long,
        val hasAudio: Boolean,
        val isCompatible: Boolean,
    )
}
