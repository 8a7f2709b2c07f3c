package com.calnotro.social.pulse_app

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.ResultReceiver
import androidx.media3.common.util.UnstableApi
import java.io.File
import java.util.concurrent.Executors
import unnamed.VideoCacheStore

/**
 * Counts, lists or clears the cached videos of the given keys for `pulse/video`: each key's complete
 * file and its SimpleCache entry. On a worker thread it answers the `result` receiver with code 0
 * (`bytes` and `files`; `keys` and `sizes` with `list`; `removedKeys` with `clear`) or 1 on failure,
 * then stops.
 */
@UnstableApi
class VideoCacheMaintenanceService : Service() {
    private val worker = Executors.newSingleThreadExecutor()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        worker.execute {
            try {
                @Suppress("DEPRECATION")
                val receiver = intent?.getParcelableExtra<ResultReceiver>("result")
                try {
                    receiver?.send(0, maintain(intent!!))
                } catch (_: Exception) {
                    receiver?.send(1, null)
                }
            } finally {
                stopSelf(startId)
            }
        }
        return START_NOT_STICKY
    }

    private fun maintain(intent: Intent): Bundle {
        val keys = intent.getStringArrayListExtra("keys").orEmpty()
        val expectedSizes = intent.getLongArrayExtra("expectedSizes")
        val clear = intent.getBooleanExtra("clear", false)
        val cache = VideoCacheStore.getInstance(this)
        val directory = File(filesDir, "pulse_video_complete")
        val listed = ArrayList<String>()
        val sizes = ArrayList<Long>()
        val removed = ArrayList<String>()
        var bytes = 0L
        var files = 0
        keys.forEachIndexed { index, key ->
            val complete = File(directory, "$key.mp4")
            val size = complete.length() + cache.getCachedSpans(key).sumOf { it.length }
            // A key whose size changed since the caller saw it is kept.
            val expected = expectedSizes?.getOrNull(index) ?: -1L
            if (clear && (expected < 0 || expected == size)) {
                cache.removeResource(key)
                check(!complete.exists() || complete.delete()) { "Cannot delete $key" }
                removed += key
                return@forEachIndexed
            }
            if (size > 0) {
                listed += key
                sizes += size
                bytes += size
                if (complete.isFile) files++
            }
        }
        return Bundle().apply {
            putLong("bytes", bytes)
            putInt("files", files)
            putStringArrayList("keys", listed)
            putLongArray("sizes", sizes.toLongArray())
            putStringArrayList("removedKeys", removed)
        }
    }

    override fun onDestroy() {
        worker.shutdown()
        super.onDestroy()
    }
}
