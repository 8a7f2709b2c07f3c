/*
 * Runs the system camera app to take a photo or record a video into a cache file it creates and
 * shares through a FileProvider URI, then answers one Flutter MethodChannel call with the outcome.
 * start records the call and either requests missing permissions or launches the camera, and the
 * activity must forward onRequestPermissionsResult and onActivityResult here for the flow to
 * continue. On return, a worker thread reads the capture into bytes, or stages it through
 * MediaProcessor for video with audio, and posts delivery back to the UI thread. pendingResult is
 * the single in-flight call, and every delivery first checks it is still the same object, so a
 * close in between drops the late outcome. cleanup revokes the URI grant and deletes the file and
 * its directory.
 */
package unnamed

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.calnotro.social.pulse_app.MainActivity
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.util.UUID

/**
 * 系统相机拍照/录像：输出 URI 自己管理，拿不到文件就显式失败。
 * 本地文件即时清理。
 */
class CameraCapture(private val activity: MainActivity) {
    /**
     * Both handlers return false for any other request code, so the activity can route it
     * elsewhere.
     */
    private val captureRequestCode = 4811
    private val permissionRequestCode = 4812
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes; this caps the in-memory byte path and is the default
     * size limit.
     */
    private val maxFileBytes = 10 * 1024 * 1024
    /**
     * 1024^3 = 1,073,741,824 bytes, the ceiling for a caller-supplied limit in the audio pipeline.
     */
    private val maxUploadBytes = 1024L * 1024L * 1024L
    /**
     * Non-null while a capture is in flight; start answers busy until it is cleared.
     */
    private var pendingResult: MethodChannel.Result? = null
    private var isVideo = false
    private var withAudio = false
    private var sizeLimitBytes = maxFileBytes.toLong()
    private var captureFile: File? = null
    private var captureUri: Uri? = null

    /**
     * Returns true whenever the code matches, even if nothing is pending any more.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != captureRequestCode) return false
        // After close the call was already answered, so the result is consumed silently.
        val result = pendingResult ?: return true
        // A cancelled or failed camera activity is reported as success(null), not as an error.
        if (resultCode != Activity.RESULT_OK) {
            pendingResult = null
            cleanup()
            result.success(null)
            return true
        }
        // These fields are copied before the thread starts, so a later close or start on the UI
        // thread cannot change what the worker sees.
        val file = captureFile
        val recording = isVideo
        val usePipeline = withAudio
        val limit = sizeLimitBytes
        val capturedUri = captureUri
        // Only a content URI is kept as the fallback source; other schemes become null.
        val uri = data?.data?.takeIf {
            it.scheme == "content"
        }
        Thread { runCapture(recording, usePipeline, file, capturedUri, uri, this, limit, result) }
            .start()
        return true
    }

    /**
     * Grants are re-read from the activity rather than taken from the callback's results.
     */
    fun onRequestPermissionsResult(requestCode: Int): Boolean {
        if (requestCode != permissionRequestCode) return false
        val result = pendingResult ?: return true
        val cameraReady = activity.checkSelfPermission(Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        // Microphone permission is required for every video, even when withAudio is false.
        val needsAudio = isVideo
        val audioReady = !needsAudio || activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (cameraReady && audioReady) {
            launchCamera()
        } else {
            finishWithError("permission", if (isVideo) "录像需要相机和麦克风权限，请在系统设置中允许后重试" else "拍照需要相机权限，请在系统设置中允许后重试")
        }
        return true
    }

    fun start(isVideo: Boolean, result: MethodChannel.Result, withAudio: Boolean, limit: Long) {
        if (pendingResult != null) {
            result.error("busy", "拍摄正在进行", null)
            return
        }
        pendingResult = result
        this.isVideo = isVideo
        // Audio is forced off for photos.
        this.withAudio = isVideo && withAudio
        // For example, a limit of 0 becomes 1 and 5 GiB becomes 1 GiB; photos and silent videos
        // always use 10,485,760.
        sizeLimitBytes = if (this.withAudio) limit.coerceIn(1, maxUploadBytes) else maxFileBytes.toLong()
        // Only permissions not yet granted are requested; if none remain, the camera opens at
        // once.
        val permissions = buildList {
            add(Manifest.permission.CAMERA)
            if (isVideo) add(Manifest.permission.RECORD_AUDIO)
        }.filter {
            activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
        if (permissions.isNotEmpty()) {
            activity.requestPermissions(permissions.toTypedArray(), permissionRequestCode)
            return
        }
        launchCamera()
    }

    /**
     * Fails the pending call; a worker that finishes later finds pendingResult changed and drops
     * its result.
     */
    fun close() {
        finishWithError("closed", "拍摄已关闭")
    }

    fun launchCamera() {
        try {
            // A fresh random directory per capture keeps leftovers from colliding; if mkdirs
            // fails, check throws and the generic catch reports a capture error.
            val captureDirectory = File(activity.cacheDir, "pulse_open/capture-${UUID.randomUUID()}")
            check(captureDirectory.mkdirs())
            val file = File(captureDirectory, if (isVideo) "linkora-video.mp4" else "linkora-photo.jpg")
            captureFile = file
            val uri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                file
            )
            captureUri = uri
            val intent = Intent(
                if (isVideo) MediaStore.ACTION_VIDEO_CAPTURE else MediaStore.ACTION_IMAGE_CAPTURE
            ).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, uri)
                // The URI is also set as clipData so the read and write grant flags reach the
                // camera app.
                clipData = ClipData.newRawUri("capture", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                if (isVideo) {
                    // Only video gets a size limit here; photo size is enforced later while
                    // reading.
                    putExtra(MediaStore.EXTRA_SIZE_LIMIT, sizeLimitBytes)
                    putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
                }
            }
            activity.startActivityForResult(intent, captureRequestCode)
        } catch (e: ActivityNotFoundException) {
            finishWithError("unavailable", "没有可用的相机应用")
        } catch (e: Exception) {
            finishWithError("capture", "无法打开相机，请检查权限后重试")
        }
    }

    fun finishWithError(code: String, message: String) {
        // pendingResult is cleared before replying, so the call is answered at most once; with
        // nothing pending, only cleanup runs.
        val result = pendingResult
        pendingResult = null
        cleanup()
        result?.error(code, message, null)
    }

    fun cleanup() {
        // A failed revoke is ignored so the files are still deleted.
        try {
            captureUri?.let { uri ->
                activity.revokeUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
            }
        } catch (e: Exception) {
        }
        captureUri = null
        captureFile?.let { file ->
            file.delete()
            // The directory delete only succeeds once it is empty, which holds after the file
            // delete.
            file.parentFile?.delete()
        }
        captureFile = null
    }

    companion object {
        // Runs on a worker thread; the outcome is handed back on the UI thread.
        private fun runCapture(
            recording: Boolean, usePipeline: Boolean, file: File?, captureUri: Uri?, pickedUri: Uri?,
            capture: CameraCapture, limit: Long, result: MethodChannel.Result
        ) {
            // Every failure below, including the messages thrown here, is routed to
            // reportCaptureError on the UI thread.
            try {
                if (recording && usePipeline) {
                    // The file the app created is preferred when non-empty; otherwise the content
                    // URI the camera returned is used.
                    val uri = if (file != null && file.length() > 0) captureUri else pickedUri
                    val helper = MediaProcessor(capture.activity)
                    if (uri == null) {
                        throw IllegalArgumentException("未取得录像文件，请重拍")
                    }
                    val map = helper.stageAttachment(uri, limit, true)
                    capture.activity.runOnUiThread { deliverMediaMap(capture, result, map) }
                    return
                }
                // A file over 10,485,760 bytes is rejected from its length before opening; a URI
                // stream is checked while reading.
                val inputStream = when {
                    file != null && file.length() > 0 -> {
                        if (file.length() > capture.maxFileBytes) {
                            throw IllegalArgumentException("拍摄文件超过当前10 MB上传限制，请缩短录像后重试")
                        }
                        FileInputStream(file)
                    }
                    pickedUri != null -> capture.activity.contentResolver.openInputStream(pickedUri)
                    else -> null
                } ?: throw IllegalArgumentException("未取得拍摄文件，请重拍")
                val bytes = inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // For example, with 10,420,000 bytes buffered a 65,536-byte read reaches
                        // 10,485,536 and passes, but any larger total throws.
                        if (output.size() + read > capture.maxFileBytes) {
                            throw IllegalArgumentException("拍摄文件超过当前10 MB上传限制，请缩短录像后重试")
                        }
                        output.write(buffer, 0, read)
                    }
                    // A stream that yields no bytes is rejected rather than delivered empty.
                    if (output.size() <= 0) throw IllegalArgumentException("拍摄文件为空，请重拍")
                    output.toByteArray()
                }
                capture.activity.runOnUiThread { deliverBytes(capture, result, recording, bytes) }
            } catch (e: Exception) {
                capture.activity.runOnUiThread { reportCaptureError(capture, result, e) }
            }
        }

        private fun deliverMediaMap(capture: CameraCapture, result: MethodChannel.Result, map: Map<String, Any?>) {
            // For a stale call, the file at the map's "path" is deleted so it does not linger.
            if (capture.pendingResult !== result) {
                (map["path"] as? String)?.let { File(it).delete() }
                return
            }
            // Clearing first lets a following start proceed instead of answering busy.
            capture.pendingResult = null
            capture.cleanup()
            result.success(map)
        }

        private fun deliverBytes(capture: CameraCapture, result: MethodChannel.Result, isVideo: Boolean, bytes: ByteArray) {
            // A stale call drops the bytes without replying.
            if (capture.pendingResult !== result) return
            capture.pendingResult = null
            capture.cleanup()
            result.success(
                mapOf(
                    "name" to if (isVideo) "linkora-video.mp4" else "linkora-photo.jpg",
                    "kind" to if (isVideo) "video" else "image",
                    "bytes" to bytes
                )
            )
        }

        private fun reportCaptureError(capture: CameraCapture, result: MethodChannel.Result, e: Exception) {
            // Only the current call is failed, using the exception's message or the fallback text.
            if (capture.pendingResult === result) {
                capture.finishWithError("capture", e.message ?: "无法读取拍摄文件")
            }
        }
    }
}
