/*
 * Tests the "pulse/update" channel, which downloads an update package through DownloadManager and
 * checks it against a size and SHA-256. Robolectric's DownloadManager shadow records each enqueued
 * request. finish marks one request successful and writes the bytes that the "downloads" provider
 * then serves, so downloadStatus checks that file. Every call goes through update, which waits for
 * the asynchronous reply.
 */
package com.calnotro.social.pulse_app

import android.app.DownloadManager
import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** DownloadManager and its downloads provider are the device's part: a shadow and a file stand in. */
@RunWith(RobolectricTestRunner::class)
class UpdateChannelTest {
    class DownloadsProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every uri opens the single file downloaded, read-only.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(downloaded, ParcelFileDescriptor.MODE_READ_ONLY)
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    companion object {
        lateinit var downloaded: File
    }

    private lateinit var activity: MainActivity
    private val hello = sha256Hex("hello".toByteArray())
    /**
     * The size of 5 and the hash of "hello" match the bytes that finish writes in the success
     * test.
     */
    private val start = mapOf("version" to 7, "url" to "https://dl.chat-app.example/app.apk", "size" to 5, "sha256" to hello)

    @Before
    fun setUp() {
        activity = launch().get()
        downloaded = File(activity.cacheDir, "downloaded")
        Robolectric.setupContentProvider(DownloadsProvider::class.java, "downloads")
    }

    private fun update(method: String, arguments: Any?) = activity.call("pulse/update", method, arguments).await()

    private fun finish(id: Long, bytes: String) {
        downloaded.writeText(bytes)
        val manager = activity.getSystemService(DownloadManager::class.java)
        // The status is set on the shadow of the request that the manager recorded under id.
        shadowOf(shadowOf(manager).getRequest(id)).status = DownloadManager.STATUS_SUCCESSFUL
    }

    @Test
    fun downloadsAndReportsTheVerifiedFile() {
        val id = update("startDownload", start).value as Long
        // A repeated startDownload with the same arguments returns the same id rather than
        // enqueuing a second download.
        assertEquals(id, update("startDownload", start).value)
        // Before completion the status is downloading, with received 0 of total 5 as longs.
        assertEquals(mapOf("state" to "downloading", "received" to 0L, "total" to 5L), update("downloadStatus", mapOf("version" to 7)).value)
        finish(id, "hello")
        val ready = update("downloadStatus", mapOf("version" to 7)).value as Map<*, *>
        assertEquals("ready", ready["state"])
        assertEquals("hello", File(ready["path"] as String).readText())
        // Cancelling a ready download returns the status to idle.
        assertNull(update("cancelDownload", mapOf("version" to 7)).errorCode)
        assertEquals(mapOf("state" to "idle"), update("downloadStatus", mapOf("version" to 7)).value)
    }

    @Test
    fun aMismatchRemovesTheDownloadAndBadArgumentsAreRefused() {
        // "world" has the expected length of 5 but the wrong hash. downloadStatus answers
        // "update_download" once, then idle, so a mismatched file is discarded.
        finish(update("startDownload", start).value as Long, "world")
        assertEquals("update_download", update("downloadStatus", mapOf("version" to 7)).errorCode)
        assertEquals(mapOf("state" to "idle"), update("downloadStatus", mapOf("version" to 7)).value)

        // Each pair replaces one entry of start, since map plus keeps the right-hand value. The
        // pairs are: plain http, another host, a user-info part, size 0, an oversized size, a hash
        // that is not 64 lowercase hex characters, and version 0.
        for (bad in listOf("url" to "http://dl.chat-app.example/app.apk", "url" to "https://evil.example/app.apk",
            "url" to "https://user@dl.chat-app.example/a.apk", "size" to 0, "size" to 314_572_801L, "sha256" to "ABC", "version" to 0)) {
            assertEquals(bad.toString(), "update_download", update("startDownload", start + bad).errorCode)
        }
        // An unknown method answers the same error code.
        assertEquals("update_download", update("unknown", mapOf("version" to 7)).errorCode)
    }
}
