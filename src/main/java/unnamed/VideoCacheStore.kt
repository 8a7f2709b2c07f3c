package unnamed

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.ContentMetadata
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

/** The one media3 SimpleCache of the process, shared by inline playback and cache maintenance. */
@UnstableApi
object VideoCacheStore {
    private const val MAX_BYTES = 512L * 1024 * 1024

    @Volatile
    private var cache: SimpleCache? = null

    fun getInstance(context: Context): SimpleCache = cache ?: synchronized(this) {
        cache ?: SimpleCache(
            File(context.applicationContext.cacheDir, "pulse_video_cache"),
            LeastRecentlyUsedCacheEvictor(MAX_BYTES),
            StandaloneDatabaseProvider(context.applicationContext),
        ).also { cache = it }
    }

    /** The content length recorded for the key, or a value of 0 or less when none is. */
    fun lengthOf(context: Context, key: String): Long =
        ContentMetadata.getContentLength(getInstance(context).getContentMetadata(key))

    /** How many bytes of position..position+length are cached for the key. */
    fun cachedBytesOf(context: Context, key: String, position: Long, length: Long): Long =
        getInstance(context).getCachedBytes(key, position, length)
}
