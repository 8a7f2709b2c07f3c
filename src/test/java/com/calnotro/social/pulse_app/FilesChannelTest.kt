/*
 * Robolectric tests of the "pulse/files" channel, which saves, opens, captures and stages files.
 * Downloads are staged at paths that the channel hands out, and attachments are read from content
 * URIs served by the app's FileProvider. Many answers come from a worker thread, so those calls
 * are followed by await. Each test checks the reply map or error code together with the intents
 * the channel starts and the results sent back to it. Activity results and permission results are
 * fed back through the shadow activity, which lets one test cover a request, a refusal and a
 * cancellation in turn.
 */
package com.calnotro.social.pulse_app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

// Images are decoded and encoded by the real graphics library.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class FilesChannelTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // launch clears the static FileProvider roots and video cache first, so each test starts
        // with the data folder of its own sandbox.
        activity = launch().get()
    }

    /**
     * Writes the bytes to a path the channel itself handed out, the kind of path openFilePath
     * accepts.
     */
    private fun staged(bytes: ByteArray): String =
        (activity.call("pulse/files", "newDownloadFile").value as String).also { File(it).writeBytes(bytes) }

    private fun cacheUri(name: String, bytes: ByteArray): Uri {
        // The file sits under cacheDir/pulse_open/test and is exposed as a content URI of the
        // app's FileProvider, as a picker would return it.
        val file = File(activity.cacheDir, "pulse_open/test/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        return FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
    }

    @Test
    fun saveFilePathCopiesIntoTheChosenDocument() {
        val path = staged("report".toByteArray())
        val reply = activity.call("pulse/files", "saveFilePath", mapOf("path" to path, "name" to "a/b.txt", "mime" to "text/plain"))
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        // The slash in the suggested name becomes an underscore, so "a/b.txt" is offered as
        // "a_b.txt".
        assertEquals("a_b.txt", request.intent.getStringExtra(Intent.EXTRA_TITLE))
        // While the document picker is still open, a second save is refused as busy.
        assertEquals("busy", activity.call("pulse/files", "saveFilePath", mapOf("path" to path)).errorCode)
        val document = Uri.parse("content://documents/doc1")
        val written = ByteArrayOutputStream()
        // Captures whatever the channel writes to the chosen document.
        shadowOf(activity.contentResolver).registerOutputStream(document, written)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(document))
        // The copy finishes on a worker thread, so the reply has to be awaited before it answers
        // true.
        assertEquals(true, reply.await().value)
        assertEquals("report", written.toString())
    }

    @Test
    fun saveFilePathAnswersFalseWhenCancelled() {
        val reply = activity.call("pulse/files", "saveFilePath", mapOf("path" to staged(byteArrayOf(1))))
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // A cancelled picker answers false without needing await.
        assertEquals(false, reply.value)
    }

    @Test
    fun openFilePathOpensACopyInAViewerOrTheShareChooser() {
        val path = staged("hello".toByteArray())
        assertEquals(true, activity.call("pulse/files", "openFilePath", mapOf("path" to path, "name" to "hello.txt", "mime" to "text/plain")).await().value)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The viewer gets a content URI of the app's FileProvider, not the raw path, and reading
        // it returns the staged bytes.
        assertEquals("com.calnotro.social.pulse_app.fileprovider", view.data!!.authority)
        assertEquals("hello", activity.contentResolver.openInputStream(view.data!!)!!.use { String(it.readBytes()) })

        // No viewer for the type: the system's share chooser is all there is.
        shadowOf(activity.application).checkActivities(true)
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CHOOSER), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "android"; name = "ChooserActivity" }
        })
        assertEquals(true, activity.call("pulse/files", "openFilePath", mapOf("path" to path, "name" to "hello.txt", "mime" to "text/plain")).await().value)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun openFilePathRefusesRiskyFilesAndUnstagedPaths() {
        val path = staged(byteArrayOf(1))
        // An apk name is refused, and so is an HTML type even when it carries parameters.
        assertEquals("unsafe_file", activity.call("pulse/files", "openFilePath", mapOf("path" to path, "name" to "setup.apk")).errorCode)
        assertEquals("unsafe_file", activity.call("pulse/files", "openFilePath", mapOf("path" to path, "name" to "a", "mime" to "text/html; charset=utf-8")).errorCode)
        // A file outside the staging folder is refused with file_io, and so is an empty staged
        // file.
        val outside = File(activity.filesDir, "${java.util.UUID.randomUUID()}.bin").apply { writeBytes(byteArrayOf(1)) }
        assertEquals("file_io", activity.call("pulse/files", "openFilePath", mapOf("path" to outside.path, "name" to "a.txt")).errorCode)
        assertEquals("file_io", activity.call("pulse/files", "openFilePath", mapOf("path" to staged(ByteArray(0)), "name" to "a.txt")).errorCode)
    }

    private fun capture(arguments: Map<String, Any?>, output: ByteArray?, resultCode: Int = Activity.RESULT_OK): Reply {
        val reply = activity.call("pulse/files", "capture", arguments)
        val request = shadowOf(activity).nextStartedActivityForResult
        // The camera app is asked to write to this URI; the test writes the bytes there itself
        // before sending the result.
        val target = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        if (output != null) activity.contentResolver.openOutputStream(target)!!.use { it.write(output) }
        shadowOf(activity).receiveResult(request.intent, resultCode, Intent())
        return reply.await()
    }

    @Test
    fun captureDeliversThePhotoOrTheStagedVideo() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val photo = capture(mapOf("video" to false), byteArrayOf(1, 2, 3)).value as Map<*, *>
        assertEquals("image", photo["kind"])
        // A photo comes back as bytes in the reply.
        assertArrayEquals(byteArrayOf(1, 2, 3), photo["bytes"] as ByteArray)

        val video = capture(mapOf("video" to true, "withAudio" to true, "limit" to 1000), "....ftypmp42".toByteArray()).value as Map<*, *>
        assertEquals("video", video["kind"])
        // A video is staged and returned as a path; its size is 12 because "....ftypmp42" has four
        // dots and eight letters.
        assertEquals(12L, video["byteSize"])
        assertTrue(File(video["path"] as String).isFile)

        // A cancelled capture answers null, while an OK result with nothing written answers the
        // "capture" error.
        assertNull(capture(mapOf("video" to false), null, Activity.RESULT_CANCELED).value)
        assertEquals("capture", capture(mapOf("video" to false), null).errorCode)
    }

    @Test
    fun captureAsksForPermissionsAndReportsEachRefusal() {
        val reply = activity.call("pulse/files", "capture", mapOf("video" to true))
        val asked = shadowOf(activity).lastRequestedPermission
        // A video capture without the permissions asks for both the camera and the microphone
        // together.
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        assertEquals("busy", activity.call("pulse/files", "capture", mapOf("video" to false)).errorCode)
        // Takes the queued activity start out of the queue, so the capture checked next is the
        // only one left.
        shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED; refusing the microphone alone is
        // enough for the "permission" error.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, -1))
        assertEquals("permission", reply.errorCode)

        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val closed = activity.call("pulse/files", "capture", mapOf("video" to true))
        // With both permissions granted, the video capture intent starts straight away.
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(activity).nextStartedActivityForResult.intent.action)
        activity.call("pulse/files", "closeCapture")
        // closeCapture answers the capture that is still pending with "closed".
        assertEquals("closed", closed.errorCode)

        shadowOf(activity.application).checkActivities(true)
        // With no camera app to resolve the intent, capture answers "unavailable".
        assertEquals("unavailable", activity.call("pulse/files", "capture", mapOf("video" to false)).errorCode)
    }

    @Test
    fun stageAttachmentReencodesImagesAndStagesOtherFiles() {
        val png = ByteArrayOutputStream().also {
            // A 3000 by 1000 PNG is re-encoded to 2048 pixels wide, so the long side is scaled
            // down to 2048.
            Bitmap.createBitmap(3000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val image = activity.call("pulse/files", "stageAttachment", mapOf("uri" to cacheUri("big.png", png).toString(), "maxBytes" to 10_000_000, "imageCompression" to true)).await().value as Map<*, *>
        assertEquals("image.png", image["name"])
        val bytes = image["bytes"] as ByteArray
        val decoded = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(2048, decoded.width)

        val gif = "GIF89a".toByteArray() + byteArrayOf(4, 0, 2, 0) + ByteArray(20)
        // With compression on, this GIF still comes back byte for byte.
        val passed = activity.call("pulse/files", "stageAttachment", mapOf("uri" to cacheUri("a.gif", gif).toString(), "maxBytes" to 1000, "imageCompression" to true)).await().value as Map<*, *>
        assertArrayEquals(gif, passed["bytes"] as ByteArray)

        val file = activity.call("pulse/files", "stageAttachment", mapOf("uri" to cacheUri("notes.txt", "notes".toByteArray()).toString(), "maxBytes" to 1000)).await().value as Map<*, *>
        assertEquals("file", file["kind"])
        assertEquals("notes", File(file["path"] as String).readText())

        val tooLarge = activity.call("pulse/files", "stageAttachment", mapOf("uri" to cacheUri("big.bin", ByteArray(2000)).toString(), "maxBytes" to 1000)).await().value as Map<*, *>
        // Content larger than maxBytes (2000 bytes against 1000) gives a successful reply marked
        // tooLarge, not an error.
        assertEquals(true, tooLarge["tooLarge"])
    }

    @Test
    fun stageAttachmentRefusesEmptyOrUnreadableContent() {
        val empty = cacheUri("empty.txt", ByteArray(0)).toString()
        // Empty content, a URI with no file behind it and a GIF that the code cannot accept all
        // give the same "stage_attachment" error.
        assertEquals("stage_attachment", activity.call("pulse/files", "stageAttachment", mapOf("uri" to empty, "maxBytes" to 1000)).await().errorCode)
        val missing = Uri.parse("content://com.calnotro.social.pulse_app.fileprovider/pulse_open/none.txt").toString()
        assertEquals("stage_attachment", activity.call("pulse/files", "stageAttachment", mapOf("uri" to missing, "maxBytes" to 1000)).await().errorCode)
        val gif = "GIF89a".toByteArray() + byteArrayOf(0, 0, 0, 0)
        assertEquals("stage_attachment", activity.call("pulse/files", "stageAttachment", mapOf("uri" to cacheUri("bad.gif", gif).toString(), "maxBytes" to 1000, "imageCompression" to true)).await().errorCode)
    }
}
