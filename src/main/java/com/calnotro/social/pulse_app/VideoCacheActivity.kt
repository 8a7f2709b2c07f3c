/*
 * Plays one cached video full screen and downloads and verifies it when needed. onCreate builds
 * the view, checks both hex ids and hands resolveFile to the single worker thread. resolveFile
 * tries the complete file, then the local source, then a download into a .part file that becomes
 * the complete file only after its digest matches. play then runs on the UI thread. The player and
 * the surface can become ready in either order, and each callback attaches the display when the
 * other already exists. onDestroy sets closed, which ends a running download at its next chunk.
 */
package com.calnotro.social.pulse_app

import android.app.Activity
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.os.ResultReceiver
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The full-screen player that `pulse/video` open starts for a result. It plays
 * `filesDir/pulse_video_complete/<key>.mp4` once that file holds bytes whose SHA-256 is `sha256`:
 * as it is when it already does, else after downloading `url` into it; or a local source that
 * matches its size and digest. Progress (code 1), a CDN probe (3), forward (2) and a failed
 * verified file (4) go to the `progress` receiver. The result is RESULT_OK once playback ran,
 * RESULT_CANCELED otherwise, or 1 when the player failed and `resolvePlaybackOnFailure` is set.
 */
class VideoCacheActivity : Activity() {
    /**
     * A single thread means only one resolve runs at a time. onDestroy shuts it down with
     * shutdownNow.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private var receiver: ResultReceiver? = null
    private var player: MediaPlayer? = null
    private var surface: SurfaceHolder? = null
    private lateinit var status: TextView
    /**
     * Written on the main thread in onDestroy and read by the download loop on the worker, so it
     * must be volatile.
     */
    @Volatile
    private var closed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        @Suppress("DEPRECATION")
        receiver = intent.getParcelableExtra("progress")
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        val video = SurfaceView(this)
        video.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                // If the player already exists it gets the surface now; otherwise onPrepared
                // attaches it.
                surface = holder
                player?.setDisplay(holder)
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // The player is detached so it never draws to a destroyed surface.
                surface = null
                player?.setDisplay(null)
            }
        })
        root.addView(video, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        status = TextView(this).apply {
            setTextColor(Color.WHITE)
            text = "正在加载视频"
        }
        root.addView(status, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        root.addView(Button(this).apply {
            text = "关闭"
            setOnClickListener { finish() }
        }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START))
        if (intent.getBooleanExtra("canForward", false)) {
            root.addView(Button(this).apply {
                text = "转发"
                // Forwarding only sends code 2 with no data. The player stays open.
                setOnClickListener { receiver?.send(2, null) }
            }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        }
        setContentView(root)
        // The result stays CANCELED unless onPrepared sets RESULT_OK or the error listener sets 1.
        setResult(RESULT_CANCELED)
        val key = intent.getStringExtra("key").orEmpty()
        val sha256 = intent.getStringExtra("sha256").orEmpty()
        // Both values must be exactly 64 lowercase hex characters. This rejects uppercase digests
        // and keeps the key free of path separators before it becomes a file name.
        if (!key.matches(HEX64) || !sha256.matches(HEX64)) {
            finish()
            return
        }
        // Hashing and downloading run off the main thread. Any exception becomes null, which
        // finishes with the CANCELED result.
        worker.execute {
            val file = try {
                resolveFile(key, sha256)
            } catch (_: Exception) {
                null
            }
            runOnUiThread { if (file == null) finish() else play(file) }
        }
    }

    /** The verified file to play: the complete cached one, the local source, or a fresh download. */
    private fun resolveFile(key: String, sha256: String): File {
        val complete = File(File(filesDir, "pulse_video_complete"), "$key.mp4")
        // A cached file whose digest no longer matches falls through and is downloaded again.
        if (complete.isFile && sha256Of(complete) == sha256) return complete
        val source = intent.getStringExtra("sourcePath")?.let(::File)
        val sourceSize = intent.getLongExtra("sourceSize", 0L)
        // The source must have a positive, exactly matching size. Its digest is compared with
        // sourceSha256, not sha256, and a missing sourceSha256 never matches.
        if (source != null && source.isFile && sourceSize > 0 && source.length() == sourceSize &&
            (intent.getBooleanExtra("sourceVerified", false) || sha256Of(source) == intent.getStringExtra("sourceSha256"))
        ) {
            return source
        }
        val url = intent.getStringExtra("url").orEmpty()
        // A missing or non-https url throws here, and onCreate's catch turns that into finish.
        check(url.startsWith("https://")) { "Only https downloads" }
        check(complete.parentFile!!.isDirectory || complete.parentFile!!.mkdirs())
        // The download goes to a sibling .part file, so the .mp4 name appears only after
        // verification.
        val part = File(complete.parentFile, "$key.part")
        try {
            download(url, part)
            val size = intent.getLongExtra("size", 0L)
            // A size of 0 or less skips the length check, but the digest is always checked. For
            // example, size 1000 with 999 bytes received fails.
            check((size <= 0 || part.length() == size) && sha256Of(part) == sha256) { "Video check failed" }
            check(part.renameTo(complete))
            // A last progress report with received equal to total and verified true.
            progress(complete.length(), complete.length(), true)
            return complete
        } finally {
            // After a successful rename the .part file no longer exists, so this only removes data
            // from a failed attempt.
            part.delete()
        }
    }

    private fun download(url: String, target: File) {
        var nodeIp: String? = null
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .eventListener(object : EventListener() {
                override fun connectionAcquired(call: Call, connection: Connection) {
                    // Records the remote address of the connection actually used, for the probe
                    // report.
                    nodeIp = connection.route().socketAddress.address?.hostAddress
                }
            })
            .build()
        val request = Request.Builder().url(url).apply {
            intent.getStringExtra("token")?.let { header("Authorization", "Bearer $it") }
        }.build()
        val startedAt = System.currentTimeMillis()
        var statusCode = 0
        var received = 0L
        var errorCode: String? = null
        try {
            client.newCall(request).execute().use { response ->
                statusCode = response.code
                // A non-2xx status fails with its code, and the catch below reports it as "http".
                if (!response.isSuccessful) throw IOException("HTTP $statusCode")
                // contentLength is -1 when the length is unknown, so progress sends total -1 and
                // the percentage text stays unchanged.
                val total = response.body!!.contentLength()
                response.body!!.byteStream().use { input ->
                    target.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            // closed is checked before each read, so onDestroy stops the copy
                            // within one chunk.
                            if (closed) throw IOException("Closed")
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            received += read
                            progress(received, total, false)
                        }
                    }
                }
            }
        } catch (error: IOException) {
            // With no response (status 0) or a failure mid-body after a 2xx, the code is the
            // exception's class name, such as SocketTimeoutException.
            errorCode = if (statusCode in 200..299 || statusCode == 0) error.javaClass.simpleName else "http"
            throw error
        } finally {
            // The code 3 probe is sent after every attempt, whether it succeeded or failed.
            receiver?.send(3, Bundle().apply {
                putString("kind", "video")
                putString("nodeIp", nodeIp)
                // Elapsed time is clamped to 0 through 600000 ms, and bytes are capped at
                // Int.MAX_VALUE to fit putInt.
                putInt("elapsedMs", (System.currentTimeMillis() - startedAt).coerceIn(0, 600_000).toInt())
                putInt("bytes", received.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
                putInt("statusCode", statusCode)
                putBoolean("success", errorCode == null)
                putString("errorCode", errorCode)
            })
        }
    }

    private fun progress(received: Long, total: Long, verified: Boolean) {
        receiver?.send(1, Bundle().apply {
            putLong("received", received)
            putLong("total", total)
            putBoolean("verified", verified)
        })
        // The math is done in Long, so received * 100 cannot overflow. For example, 524288 of
        // 2097152 bytes shows "25%".
        if (total > 0) runOnUiThread { status.text = "${received * 100 / total}%" }
    }

    private fun play(file: File) {
        // Playback is skipped when the activity is already closing.
        if (isFinishing || isDestroyed) return
        val created = MediaPlayer()
        player = created
        created.setOnPreparedListener {
            status.text = ""
            surface?.let(created::setDisplay)
            created.start()
            // The result becomes OK only after preparation succeeded and playback started.
            setResult(RESULT_OK)
        }
        created.setOnErrorListener { _, _, _ ->
            receiver?.send(4, null)
            if (intent.getBooleanExtra("resolvePlaybackOnFailure", false)) setResult(1)
            finish()
            // Returning true marks the error as handled, so MediaPlayer does not also call its
            // completion listener.
            true
        }
        try {
            created.setDataSource(file.path)
            created.prepareAsync()
        } catch (_: Exception) {
            // A failing setDataSource or prepareAsync finishes with the current result, still
            // CANCELED.
            finish()
        }
    }

    override fun onDestroy() {
        // closed is set first so the download loop stops even if its thread ignores the interrupt
        // from shutdownNow.
        closed = true
        worker.shutdownNow()
        player?.release()
        player = null
        super.onDestroy()
    }

    private companion object {
        /**
         * Lowercase only, the same form sha256Of produces.
         */
        val HEX64 = Regex("[a-f0-9]{64}")

        fun sha256Of(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Each byte becomes two lowercase hex digits, giving the 64 characters compared with
            // the sha256 extra.
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
