/*
 * Stages a picked content URI by reading its display name and reported size from the content
 * resolver, returning a tooLarge result early if that size is over the limit, then copying it into
 * a uniquely named file under the app's files directory while enforcing the same limit during the
 * copy. When compression is off or the file is not an image, the result is classified as video or
 * file and returned by path, and the staged file stays on disk for the caller. Images come back as
 * in-memory bytes and the staged copy is deleted. Any exception deletes the staged file and is
 * rethrown.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import androidx.annotation.RequiresApi
import com.calnotro.social.pulse_app.MainActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID

// Copies a picked attachment into the app's staging folder; images are re-encoded
// (or checked, for GIFs) and returned as bytes, other files are returned by path.
class MediaProcessor(val activity: MainActivity) {

    fun stageAttachment(
        uri: Uri,
        maxCopyBytes: Long,
        imageCompression: Boolean
    ): Map<String, Any?> {
        // The limit must lie between 1 byte and 1 GiB (1073741824); zero or negative values throw
        // IllegalArgumentException before any I/O happens.
        require(maxCopyBytes in 1..1073741824L) { "附件大小限制无效" }
        var originalName = "attachment"
        // This stays 0 when the provider reports no size, so the early size check passes and only
        // the copy loop enforces the limit.
        var scannedBytes = 0L
        activity.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null,
            null,
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIndex >= 0 && !cursor.isNull(nameIndex)) originalName = cursor.getString(nameIndex)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) scannedBytes = cursor.getLong(sizeIndex)
            }
        }
        val mimeType = activity.contentResolver.getType(uri) ?: "application/octet-stream"
        // A file counts as an image by MIME type or by extension; .gif is not in the extension
        // list, so a GIF only takes the image path when its MIME type starts with image/.
        val rawImage = mimeType.startsWith("image/") ||
            originalName.contains(Regex("""(?i)\.(png|jpe?g|webp|heic|heif)$"""))
        val treatAsImage = imageCompression && rawImage
        // Images may be larger before re-encoding; other files use the caller's limit.
        val effectiveLimit = if (treatAsImage) 41943040L else maxCopyBytes
        // This returns a tooLarge map instead of throwing, so the caller can show the size and the
        // limit; e.g. an image reported as 50 MB exceeds 41943040 and returns before any file is
        // created.
        if (scannedBytes > effectiveLimit) {
            return mapOf(
                "name" to originalName,
                "kind" to if (treatAsImage) "image" else "file",
                "tooLarge" to true,
                "byteSize" to scannedBytes,
                "maxBytes" to effectiveLimit
            )
        }
        val stagingDir = File(activity.filesDir, "pulse_media/upload-staging")
        check(stagingDir.isDirectory || stagingDir.mkdirs())
        // A random UUID name keeps separate picks from sharing a staging file.
        val staged = File(stagingDir, UUID.randomUUID().toString() + ".bin")
        try {
            var copied = 0L
            staged.outputStream().use { output ->
                activity.contentResolver.openInputStream(uri).use { input ->
                    require(input != null) { "无法读取所选文件" }
                    val block = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(block)
                        if (read < 0) break
                        copied += read.toLong()
                        // The check runs before the block is written, so the overflowing block
                        // never reaches disk; the message uses integer division, e.g. a limit of
                        // 1572864 bytes reports 1 MB.
                        if (copied > effectiveLimit) {
                            val megabytes = effectiveLimit / 1024L / 1024L
                            throw IllegalArgumentException("文件超过上传上限：$megabytes MB")
                        }
                        output.write(block, 0, read)
                    }
                }
            }
            // An empty stream is rejected, so later header reads always see at least one byte.
            require(copied > 0) { "文件内容为空" }
            if (!treatAsImage) {
                val header = ByteArray(12)
                // read may return fewer than 12 bytes for short files, which is why both signature
                // checks test headerBytes first.
                val headerBytes = staged.inputStream().use { it.read(header) }
                // MP4/MOV "ftyp" box and the WebM/Matroska EBML signature
                val fixedMp4 = headerBytes >= 12 && header.copyOfRange(4, 8).toString(Charsets.US_ASCII) == "ftyp"
                val fixedWebm = headerBytes >= 4 && header.take(4).toByteArray().toList() == listOf(0x1A.toByte(), 0x45.toByte(), 0xdf.toByte(), 0xa3.toByte())
                val video = mimeType.startsWith("video/") ||
                    originalName.contains(Regex("""(?i)\.(mp4|m4v|mov|webm)$""")) ||
                    fixedMp4 ||
                    fixedWebm
                val kind = if (video) "video" else "file"
                // The staged file is not deleted on this path; the caller receives its absolute
                // path and takes over the file.
                return mapOf(
                    "name" to originalName,
                    "kind" to kind,
                    "path" to staged.absolutePath,
                    "byteSize" to copied
                )
            }
            val magic = ByteArray(6)
            // Bytes that were not read stay zero, so a file shorter than six bytes cannot match
            // either GIF signature.
            staged.inputStream().use { it.read(magic) }
            val magicText = magic.toString(Charsets.US_ASCII)
            val payload = if (magicText == "GIF87a" || magicText == "GIF89a") {
                require(copied <= 10485760L) { "GIF 最多10 MB" }
                val gifBytes = staged.readBytes()
                require(gifBytes.size >= 10) { "GIF 不完整" }
                // Logical screen size, little-endian, right after the signature
                val width = (gifBytes[6].toInt() and 0xff) or ((gifBytes[7].toInt() and 0xff) shl 8)
                val height = (gifBytes[8].toInt() and 0xff) or ((gifBytes[9].toInt() and 0xff) shl 8)
                // The multiplication is done in Long so 65535 × 65535 cannot overflow; 4000 × 4000
                // = 16000000 is the largest area accepted.
                val pixels = width.toLong() * height.toLong()
                require(gifBytes.size >= 10 && width > 0 && height > 0 && pixels <= 16000000L) { "GIF 尺寸过大或格式不完整" }
                staged.delete()
                mapOf("name" to "image.gif", "kind" to "image", "bytes" to gifBytes)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val source = ImageDecoder.createSource(staged)
                // The decoder calls scaleToLimit with the header info before it allocates pixels,
                // so the full-size bitmap is never created.
                val bitmap = ImageDecoder.decodeBitmap(source, ::scaleToLimit)
                val output = ByteArrayOutputStream()
                val hasAlpha = bitmap.hasAlpha()
                try {
                    // Images with alpha are written as PNG, where the quality value has no effect,
                    // and opaque ones as JPEG at quality 88.
                    val format = if (hasAlpha) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
                    val quality = if (hasAlpha) 100 else 88
                    check(bitmap.compress(format, quality, output)) { "图片转换失败" }
                } finally {
                    // The finally block frees the bitmap and removes the staged file even when
                    // compress throws.
                    bitmap.recycle()
                    staged.delete()
                }
                val imageBytes = output.toByteArray()
                // The encoded result must fit both the caller's limit and 10485760 bytes,
                // whichever is smaller.
                val combinedLimit = minOf(maxCopyBytes, 10485760L)
                require(imageBytes.isNotEmpty() && imageBytes.size.toLong() <= combinedLimit) { "图片压缩后超过 10 MB，请裁剪后重试" }
                mapOf("name" to if (hasAlpha) "image.png" else "image.jpg", "kind" to "image", "bytes" to imageBytes)
            } else {
                // A bounds-only decode reads the dimensions without allocating pixels; formats
                // this decoder cannot read leave them non-positive.
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(staged.absolutePath, options)
                val unsupported = options.outWidth <= 0 || options.outHeight <= 0
                require(!unsupported) { "图片格式无法读取，请选择 JPG 或 PNG" }
                var sample = 1
                // Example: for a longest side of 5000 the loop tests 5000, then 2500, and stops at
                // 1250, giving sample 4; power-of-two sampling can land well below 2048.
                while (maxOf(options.outWidth, options.outHeight) / sample > 2048) sample *= 2
                val bitmap = BitmapFactory.decodeFile(
                    staged.absolutePath,
                    BitmapFactory.Options().apply { inSampleSize = sample }
                )
                require(bitmap != null) { "图片无法读取" }
                val output = ByteArrayOutputStream()
                val hasAlpha = bitmap.hasAlpha()
                try {
                    val format = if (hasAlpha) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
                    val quality = if (hasAlpha) 100 else 88
                    check(bitmap.compress(format, quality, output)) { "图片转换失败" }
                } finally {
                    bitmap.recycle()
                    staged.delete()
                }
                val imageBytes = output.toByteArray()
                val combinedLimit = minOf(maxCopyBytes, 10485760L)
                require(imageBytes.isNotEmpty() && imageBytes.size.toLong() <= combinedLimit) { "图片压缩后超过 10 MB，请裁剪后重试" }
                mapOf("name" to if (hasAlpha) "image.png" else "image.jpg", "kind" to "image", "bytes" to imageBytes)
            }
            return payload
        } catch (e: Exception) {
            // Failures delete the partial or staged file, then rethrow the original exception
            // unchanged.
            staged.delete()
            throw e
        }
    }

    companion object {
        // Decodes in software memory and scales the longer side down to at most 2048 px.
        @JvmStatic
        @RequiresApi(Build.VERSION_CODES.P)
        fun scaleToLimit(decoder: ImageDecoder, info: ImageDecoder.ImageInfo, source: ImageDecoder.Source) {
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            // Example: 4096×3072 gives a scale of 0.5 and a target of 2048×1536, while smaller
            // images keep a scale of 1.0 and are never enlarged; maxOf(1, …) turns a 10000×1
            // image's computed 2048×0 into 2048×1.
            val scale = minOf(1.0, 2048.0 / maxOf(info.size.width, info.size.height))
            decoder.setTargetSize(maxOf(1, (info.size.width * scale).toInt()), maxOf(1, (info.size.height * scale).toInt()))
        }
    }
}
