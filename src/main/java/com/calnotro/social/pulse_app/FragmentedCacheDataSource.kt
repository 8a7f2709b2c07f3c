/*
 * Passes every call straight through to the wrapped cache source. Only open changes: it adds the
 * flag that lets the cache store each request in fragments.
 */
package com.calnotro.social.pulse_app

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.cache.CacheDataSource

// Wraps a cache data source and lets every request be split into cache fragments.
internal class FragmentedCacheDataSource(
    private val source: CacheDataSource
) : DataSource {
    override fun addTransferListener(transferListener: TransferListener) {
        source.addTransferListener(transferListener)
    }

    /**
     * The caller's own flags are kept and the fragmentation flag is OR-ed in, so a spec that
     * already has it is left unchanged.
     */
    override fun open(dataSpec: DataSpec): Long = source.open(
        dataSpec.buildUpon()
            .setFlags(dataSpec.flags or DataSpec.FLAG_ALLOW_CACHE_FRAGMENTATION)
            .build(),
    )

    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int =
        source.read(buffer, offset, readLength)

    override fun getUri(): Uri? = source.uri

    override fun close() {
        source.close()
    }
}
