/*
 * Runs update-download commands from a Flutter method channel on one background thread, and posts
 * each result or error back to the main thread. A start request checks the URL, size and SHA-256,
 * then either reuses the download id stored for that version or enqueues a new DownloadManager
 * request and records the id, size and hash in shared preferences. A status call reads those
 * preferences and queries DownloadManager. Once a download has succeeded, it copies the bytes into
 * app-private storage, checks them against the recorded size and digest, and reports the path. A
 * cancel call clears the cached hash, the download and the stored id.
 */
package unnamed

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors

// DownloadManager has no such constant; no download has this id.
private const val INVALID_DOWNLOAD_ID = -1L

/// Downloads an update APK through DownloadManager in the background and checks
/// that the completed file has exactly the expected size and SHA-256.
class UpdateDownloader(private val context: Context) {

    /**
     * startDownload accepts a URL only if it uses HTTPS and its host, lowercased, is in this set.
     */
    private val allowedHosts = setOf(
        "app.chat-app.example",
        "chat-app.example",
        "www.chat-app.example",
        "dl.chat-app.example",
        "mirror-host.example",
        "www.mirror-host.example",
        "dl.mirror-host.example",
    )
    private val manager = context.getSystemService(DownloadManager::class.java)
    /**
     * Keys are per version: the bare version string holds the download id, "<version>.size" the
     * expected byte count, and "<version>.hash" the expected digest.
     */
    private val prefs = context.getSharedPreferences(
        "linkora_update_download",
        Context.MODE_PRIVATE,
    )
    /**
     * A single thread runs every call in order, so preference reads, DownloadManager queries and
     * hashByVersion updates never run at the same time.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Replies are posted here so that the channel result is always answered on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /// version → sha256 of the bytes most recently verified while `ready`
    private val hashByVersion = mutableMapOf<Int, String>()

    /**
     * Any exception becomes an "update_download" error reply carrying the exception message.
     * Sources include argument checks, failed requires, helper methods and unknown method names. A
     * missing or non-positive version fails every method.
     */
    fun dispatchCall(call: MethodCall, result: MethodChannel.Result) {
        executor.execute {
            try {
                val version = requireNotNull(call.argument<Number>("version")).toInt()
                require(version > 0)
                val versionKey = version.toString()
                val value: Any? = when (call.method) {
                    "startDownload" -> {
                        val rawUrl = requireNotNull(call.argument<String>("url"))
                        val uri = Uri.parse(rawUrl)
                        require(
                            uri.scheme == "https" &&
                                uri.host?.lowercase(Locale.ROOT) in allowedHosts &&
                                uri.userInfo == null,
                        ) { "更新下载地址不受信任" }
                        val expectedSize = requireNotNull(call.argument<Number>("size")).toLong()
                        val expectedSha =
                            requireNotNull(call.argument<String>("sha256")).lowercase(Locale.ROOT)
                        // At most 300 MiB and a 64-character lowercase hex digest.
                        require(
                            expectedSize in 1L..314_572_800L &&
                                expectedSha.matches(Regex("[0-9a-f]{64}")),
                        )
                        // The existing download is kept only if three things hold: an id is
                        // stored, the stored hash equals the requested one, and DownloadManager
                        // still reports it as not failed. Otherwise it is replaced.
                        var storedId = prefs.getLong(versionKey, INVALID_DOWNLOAD_ID)
                        if (
                            storedId == INVALID_DOWNLOAD_ID ||
                            prefs.getString("$versionKey.hash", "") != expectedSha ||
                            !isDownloadUsable(storedId)
                        ) {
                            // The old download is removed from DownloadManager before its id is
                            // overwritten in preferences.
                            if (storedId != INVALID_DOWNLOAD_ID) {
                                manager.remove(storedId)
                            }
                            val target = File(
                                context.getExternalFilesDir(null),
                                "linkora-update-$version.apk",
                            )
                            // Any leftover file at the destination name is deleted before the new
                            // request is pointed at that name.
                            if (target.exists()) target.delete()
                            val request = DownloadManager.Request(uri)
                                .setTitle("Linkora 更新")
                                .setDescription("下载完成后打开 Linkora 安装更新")
                                .setMimeType("application/vnd.android.package-archive")
                                .setAllowedOverMetered(true)
                                .setAllowedOverRoaming(false)
                                .setNotificationVisibility(
                                    DownloadManager.Request
                                        .VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                                )
                                .setDestinationInExternalFilesDir(
                                    context,
                                    null,
                                    target.name,
                                )
                            val newId = manager.enqueue(request)
                            // commit() writes synchronously and returns false if the write failed.
                            // require turns that into an error reply after the download has
                            // already been enqueued.
                            require(
                                prefs.edit()
                                    .putLong(versionKey, newId)
                                    .putLong("$versionKey.size", expectedSize)
                                    .putString("$versionKey.hash", expectedSha)
                                    .commit(),
                            )
                            storedId = newId
                        }
                        // startDownload replies with the download id, whether new or reused.
                        storedId
                    }
                    "downloadStatus" -> getDownloadStatus(version)
                    "cancelDownload" -> {
                        // Dropping the cached hash makes the next status call hash the file again.
                        // Only the id key is removed here; the size and hash keys stay.
                        hashByVersion.remove(version)
                        val id = prefs.getLong(versionKey, INVALID_DOWNLOAD_ID)
                        if (id != INVALID_DOWNLOAD_ID) manager.remove(id)
                        prefs.edit().remove(versionKey).commit()
                        null
                    }
                    else -> throw IllegalArgumentException("Unknown update download method")
                }
                main.post { result.success(value) }
            } catch (e: Exception) {
                main.post { result.error("update_download", e.message, null) }
            }
        }
    }

    /**
     * Returns false when the id has no row, for example after removal, or when its status is
     * STATUS_FAILED. Pending, running, paused and successful downloads all count as usable.
     */
    private fun isDownloadUsable(id: Long): Boolean = manager.query(
        DownloadManager.Query().setFilterById(id),
    ).use { cursor ->
        cursor.moveToFirst() &&
            cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) !=
                DownloadManager.STATUS_FAILED
    }

    /**
     * Returns one of four states: idle (no stored id or no row), failed, downloading with
     * progress, or ready with a verified file path.
     */
    private fun getDownloadStatus(version: Int): Map<String, Any?> {
        val versionKey = version.toString()
        val id = prefs.getLong(versionKey, INVALID_DOWNLOAD_ID)
        if (id == INVALID_DOWNLOAD_ID) return mapOf("state" to "idle")
        manager.query(DownloadManager.Query().setFilterById(id))
            .use { cursor ->
                if (!cursor.moveToFirst()) return mapOf("state" to "idle")
                val status = cursor.getInt(
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS),
                )
                val received = cursor.getLong(
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR),
                )
                // While downloading, "total" is the expected size from preferences, or 0 if that
                // key is absent.
                val expectedSize = prefs.getLong("$versionKey.size", 0L)
                val expectedSha = prefs.getString("$versionKey.hash", "")
                if (status == DownloadManager.STATUS_FAILED) {
                    return mapOf("state" to "failed", "error" to "下载失败，请重试")
                }
                if (status != DownloadManager.STATUS_SUCCESSFUL) {
                    return mapOf(
                        "state" to "downloading",
                        "received" to received,
                        "total" to expectedSize,
                    )
                }
                // The verified copy lives in internal storage, apart from the external-files
                // destination that DownloadManager writes to.
                val directory = File(context.filesDir, "linkora_updates").apply {
                    mkdirs()
                }
                val unique = File(directory, "linkora-update-$version.apk")
                // This is the fast path. If this version was already verified in this process and
                // the file still has the expected length, it is reported ready without hashing
                // again.
                if (hashByVersion[version] == expectedSha &&
                    unique.isFile &&
                    unique.length() == expectedSize
                ) {
                    return mapOf(
                        "state" to "ready",
                        "received" to expectedSize,
                        "total" to expectedSize,
                        "path" to unique.path,
                    )
                }
                // Otherwise the existing copy is hashed. The file is copied again from
                // DownloadManager only if it is missing, has the wrong length or has the wrong
                // digest.
                if (!unique.exists() ||
                    unique.length() != expectedSize ||
                    computeSha256(unique) != expectedSha
                ) {
                    // Bytes go to a ".part" file first, so the final file name only ever receives
                    // content that passed the size and digest check, via rename.
                    val staged = File(directory, "linkora-update-$version.part")
                    try {
                        manager.openDownloadedFile(id).use { input ->
                            ParcelFileDescriptor.AutoCloseInputStream(input).use { source ->
                                FileOutputStream(staged).use { target ->
                                    source.copyTo(target)
                                }
                            }
                        }
                        if (staged.length() != expectedSize ||
                            computeSha256(staged) != expectedSha
                        ) {
                            // A mismatch discards both the download and its stored id. The next
                            // status call then returns idle, and startDownload enqueues a fresh
                            // request.
                            manager.remove(id)
                            prefs.edit().remove(versionKey).commit()
                            throw IllegalStateException("更新包校验失败，请重新下载")
                        }
                        if (unique.exists()) unique.delete()
                        require(staged.renameTo(unique))
                    } finally {
                        // Removes a partial or rejected staged file. After a successful rename the
                        // staged file no longer exists, so nothing is deleted.
                        if (staged.exists()) staged.delete()
                    }
                }
                // Recording the verified hash lets later status calls take the fast path above.
                hashByVersion[version] = expectedSha.orEmpty()
                return mapOf(
                    "state" to "ready",
                    "received" to expectedSize,
                    "total" to expectedSize,
                    "path" to unique.path,
                )
            }
    }

    private fun computeSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, so byte 0x0A becomes "0a". The 32-byte
        // digest yields 64 characters, the same form startDownload requires for the expected hash.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
