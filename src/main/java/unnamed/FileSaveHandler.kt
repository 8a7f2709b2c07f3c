/*
 * Serves three Flutter method-channel calls for files kept in a private staging folder: creating
 * an empty staged file, saving a staged file to a document the user picks, and opening a copy of
 * it in another app. A save starts the system create-document picker and parks the reply and the
 * file in pendingResult and pendingFile until onActivityResult arrives, so the activity must
 * forward its results here, and only one save can be pending. Copies run on background threads and
 * post replies back to the UI thread. Every path received from Dart passes validateStagedFile
 * first.
 */
package unnamed

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.ClipData
import android.net.Uri
import android.system.Os
import android.system.OsConstants
import androidx.core.content.FileProvider
import com.calnotro.social.pulse_app.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

class FileSaveHandler(
    private val activity: MainActivity
) {
    /**
     * Marks this handler's picker in onActivityResult; results with any other code return false
     * and are left for other handlers.
     */
    private val requestCode = 4820
    /**
     * Non-null only while a save picker or its copy is in flight; each completion path clears it,
     * so a reply isn't sent a second time.
     */
    private var pendingResult: MethodChannel.Result? = null
    private var pendingFile: File? = null

    fun onMethodCall(call: MethodCall, result: MethodChannel.Result): Boolean {
        // Returning false lets the caller route the call elsewhere; true means this handler has
        // taken over replying.
        if (call.method !in listOf("newDownloadFile", "openFilePath", "saveFilePath")) return false
        if (call.method == "newDownloadFile") {
            try {
                val target = File(
                    stagingDirectory(),
                    "${java.util.UUID.randomUUID()}.bin"
                )
                // If createNewFile returns false because the name already exists, check throws and
                // the reply is a file_io error.
                check(target.createNewFile())
                result.success(target.absolutePath)
            } catch (error: Exception) {
                replyIoError(result, error)
            }
            return true
        }
        try {
            val source = validateStagedFile(call.argument<String>("path"))
            // The untrusted name has path separators, reserved characters and control characters
            // turned into underscores, and only its last 120 characters are kept, so the extension
            // survives; "../a:b.pdf" becomes ".._a_b.pdf".
            val safeName = (call.argument<String>("name") ?: "attachment")
                .replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")
                .takeLast(120)
                .ifBlank { "attachment" }
            // Names made only of one or two dots would resolve to a directory when used as a file
            // name, so they are rejected.
            require(safeName != "." && safeName != "..")
            val mime = call.argument<String>("mime") ?: "application/octet-stream"

            if (call.method == "saveFilePath") {
                // The reply is held in a single field, so a second save is answered with a busy
                // error.
                if (pendingResult != null) {
                    result.error("busy", "保存对话框正在使用", null)
                    return true
                }
                pendingResult = result
                pendingFile = source
                try {
                    activity.startActivityForResult(
                        Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            type = mime
                            putExtra(Intent.EXTRA_TITLE, safeName)
                        },
                        requestCode
                    )
                } catch (error: Exception) {
                    // Clearing the parked state before rethrowing lets the outer catch reply with
                    // file_io and keeps later saves from being blocked.
                    pendingResult = null
                    pendingFile = null
                    throw error
                }
                return true
            }

            // When RiskyFileChecker flags the name and MIME pair, the file is refused with
            // unsafe_file instead of being handed to another app.
            if (!RiskyFileChecker.isDangerous(safeName, mime)) {
                Thread {
                    var tempDir: File? = null
                    try {
                        // A random subfolder per open lets the same name be reused without
                        // collisions. tempDir is set only after mkdirs succeeds, so the catch
                        // deletes only a folder this call created.
                        val directory = File(
                            activity.cacheDir,
                            "pulse_open/${java.util.UUID.randomUUID()}"
                        )
                        check(directory.mkdirs())
                        tempDir = directory
                        val target = File(directory, safeName)
                        source.inputStream().use { input ->
                            target.outputStream().use { output ->
                                input.copyTo(output, 64 * 1024)
                            }
                        }
                        // The authority must match a FileProvider whose paths cover this cache
                        // folder; otherwise getUriForFile throws and the reply is false.
                        val uri = FileProvider.getUriForFile(
                            activity,
                            "${activity.packageName}.fileprovider",
                            target
                        )
                        activity.runOnUiThread {
                            launchViewer(target, tempDir, result, uri, mime, safeName)
                        }
                    } catch (_: Exception) {
                        tempDir?.deleteRecursively()
                        activity.runOnUiThread { replyFalse(result) }
                    }
                }.start()
            } else {
                result.error(
                    "unsafe_file",
                    "为保护设备安全，不支持直接打开安装包、可执行或网页文件，请使用「保存」后再自行处理",
                    null
                )
            }
        } catch (error: Exception) {
            replyIoError(result, error)
        }
        return true
    }

    fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Boolean {
        // A matching code with no parked reply, as after cancelPending, is still consumed.
        if (requestCode != this.requestCode) return false
        val result = pendingResult ?: return true
        val file = pendingFile
        val output = data?.data
        // A cancelled picker, a missing document URI or a missing file is answered with false, not
        // with an error.
        if (resultCode != Activity.RESULT_OK || output == null || file == null) {
            pendingResult = null
            pendingFile = null
            result.success(false)
            return true
        }
        // pendingResult stays set during the copy, so a new save still gets the busy error.
        Thread {
            copyToUri(file, output, result)
        }.start()
        return true
    }

    private fun copyToUri(
        file: File,
        output: Uri,
        result: MethodChannel.Result
    ) {
        try {
            // Re-validate the staged file at write time.
            val source = validateStagedFile(file.absolutePath)
            // The "wt" mode truncates an existing document, so a shorter file leaves none of the
            // old bytes behind. A null stream from the resolver becomes an exception and is
            // reported as a save error.
            source.inputStream().use { input ->
                requireNotNull(
                    activity.contentResolver.openOutputStream(output, "wt")
                ).use { output ->
                    input.copyTo(output, 64 * 1024)
                }
            }
            activity.runOnUiThread {
                // The identity check drops the reply if cancelPending has already answered this
                // request.
                if (pendingResult === result) {
                    pendingResult = null
                    pendingFile = null
                    result.success(true)
                }
            }
        } catch (_: Exception) {
            activity.runOnUiThread {
                if (pendingResult === result) {
                    pendingResult = null
                    pendingFile = null
                    result.error("save", "文件保存失败，请重试", null)
                }
            }
        }
    }

    /**
     * A copy still running for the cancelled request later finds pendingResult changed and stays
     * silent.
     */
    fun cancelPending() {
        pendingResult?.error("closed", "保存已关闭", null)
        pendingResult = null
        pendingFile = null
    }

    private fun launchViewer(
        file: File,
        tempDir: File?,
        result: MethodChannel.Result,
        uri: Uri,
        mime: String,
        name: String
    ) {
        // The file is removed first because File.delete on tempDir succeeds only once the folder
        // is empty.
        if (activity.isFinishing || activity.isDestroyed) {
            file.delete()
            tempDir?.delete()
            result.success(false)
            return
        }
        try {
            val viewIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mime)
                clipData = ClipData.newRawUri(name, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivity(viewIntent)
            result.success(true)
        } catch (_: ActivityNotFoundException) {
            // With no viewer for the MIME type, it falls back to a share chooser that carries the
            // same read grant.
            try {
                val sendIntent = Intent(Intent.ACTION_SEND).apply {
                    type = mime
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // The grant flag covers URIs in clipData, so the URI is placed there as well
                    // as in EXTRA_STREAM.
                    clipData = ClipData.newRawUri(name, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                activity.startActivity(
                    Intent.createChooser(sendIntent, "选择应用打开文件")
                )
                result.success(true)
            } catch (_: Exception) {
                file.delete()
                tempDir?.delete()
                result.success(false)
            }
        } catch (_: Exception) {
            file.delete()
            tempDir?.delete()
            result.success(false)
        }
    }

    private fun replyFalse(result: MethodChannel.Result) {
        result.success(false)
    }

    /**
     * Accepts a path only if the file sits directly in the staging folder. Its parent must be the
     * root in absolute or canonical form, and its canonical parent and name must match too. lstat
     * must show that the file itself is not a symlink, the name must be 36 hex or dash characters
     * plus .bin, and its size must be from 1 byte to 1 GiB. An empty file from newDownloadFile
     * fails until data is written to it. A null path or any failed test throws; otherwise the
     * canonical file is returned.
     */
    fun validateStagedFile(path: String?): File {
        val file = File(checkNotNull(path))
        val root = stagingDirectory()
        val canonical = file.canonicalFile
        check(
            file.parentFile?.absoluteFile in setOf(root.absoluteFile, root.canonicalFile) &&
                canonical.parentFile == root.canonicalFile &&
                canonical.name == file.name &&
                !OsConstants.S_ISLNK(Os.lstat(file.absolutePath).st_mode) &&
                Regex("^[a-f0-9-]{36}\\.bin$").matches(file.name) &&
                canonical.isFile &&
                canonical.length() in 1L..(1024L * 1024L * 1024L)
        ) { "附件文件不可用" }
        return canonical
    }

    private fun replyIoError(
        result: MethodChannel.Result,
        error: Exception
    ) {
        // The exception's own message, when present, is passed to Dart unchanged.
        result.error("file_io", error.message ?: "文件操作失败", null)
    }

    /**
     * Created on demand, and a failed mkdirs throws. newDownloadFile and validateStagedFile both
     * resolve the folder here, so they agree on it.
     */
    fun stagingDirectory(): File {
        val root = File(activity.filesDir, "pulse_media/upload-staging")
        if (!root.isDirectory) check(root.mkdirs())
        return root
    }

}
