/*
 * Copies a video file into the shared Movies collection, through MediaStore from API 29 and
 * through a plain file copy below it, and throws IllegalStateException or the I/O error when a
 * step fails.
 */
package unnamed

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File

object MediaExporter {
    /**
     * Adds the video to the device gallery under Movies/: through MediaStore, pending until the
     * bytes are copied, from API 29; below it, as a file in the public Movies folder and a media
     * scan. Throws when it cannot.
     */
    fun saveToGallery(context: Context, file: File, mime: String) {
        // The name uses the current milliseconds and keeps the source extension, with mp4 when
        // there is none: a file named "clip" gets a name ending "_<millis>.mp4".
        val name = "Linkora_${System.currentTimeMillis()}.${file.extension.ifEmpty { "mp4" }}"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolver = context.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, name)
                put(MediaStore.Video.Media.MIME_TYPE, mime)
                put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/")
                // While IS_PENDING is 1, other apps cannot see the entry; the update after the
                // copy sets it to 0.
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
            val uri = checkNotNull(resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)) { "Gallery refused the video" }
            try {
                checkNotNull(resolver.openOutputStream(uri)) { "Gallery entry cannot be written" }.use { output ->
                    file.inputStream().use { it.copyTo(output) }
                }
                resolver.update(uri, ContentValues().apply { put(MediaStore.Video.Media.IS_PENDING, 0) }, null, null)
            } catch (error: Exception) {
                // A failed copy deletes the entry, so no pending or partly written row stays in
                // the gallery, and the error is then rethrown.
                resolver.delete(uri, null, null)
                throw error
            }
        } else {
            @Suppress("DEPRECATION")
            val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
            check(directory.isDirectory || directory.mkdirs()) { "Movies folder unavailable" }
            val target = File(directory, name)
            // Kotlin's copyTo without overwrite throws if a file of this name already exists.
            file.copyTo(target)
            // The scan runs asynchronously with no callback, so this method can return before the
            // gallery has indexed the file.
            MediaScannerConnection.scanFile(context, arrayOf(target.path), arrayOf(mime), null)
        }
    }
}
