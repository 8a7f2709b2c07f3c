/*
 * Bridges a Flutter method channel to native video caching and playback. readCached returns a
 * cached MP4 from app storage, reading it on a worker thread. open records the key's scope and
 * chat in shared preferences and starts VideoCacheActivity for a result, relaying the player's
 * callback codes back over the channel. stats, storageList, clear and clearSelected send the
 * matching keys to VideoCacheMaintenanceService and answer when its receiver fires. pendingResult,
 * sourceVerified and pendingMaintenance are shared across these paths. open is refused while a
 * player result or a clearing job is outstanding, and the host must forward onActivityResult and
 * call dispose.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import com.calnotro.social.pulse_app.MainActivity
import com.calnotro.social.pulse_app.VideoCacheActivity
import com.calnotro.social.pulse_app.VideoCacheMaintenanceService
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

class VideoCachePlugin(
    private val activity: MainActivity,
    engine: FlutterEngine
) {
    private val channel =
        MethodChannel(engine.dartExecutor.binaryMessenger, "pulse/video")
    /**
     * The same code is passed to startActivityForResult and finishActivity and is checked in
     * onActivityResult, which ties all three to the one player launch.
     */
    private val requestCode = 4810
    /**
     * Non-null while a player started by open is waiting for its result; it is cleared on that
     * result, on a failed launch, or in dispose.
     */
    private var pendingResult: MethodChannel.Result? = null
    /**
     * Set by progress code 4 during a session; when true, the final reply is "retryNetwork"
     * whatever the result code.
     */
    private var sourceVerified = false
    /**
     * Number of clear or clearSelected jobs not yet answered; open refuses to start while it is
     * above zero.
     */
    private var pendingMaintenance = 0

    init {
        channel.setMethodCallHandler(::onMethodCall)
    }

    /**
     * A null byte array reaches Dart as null, meaning the file is missing, too large or
     * unreadable.
     */
    private fun replyBytes(
        result: MethodChannel.Result,
        bytes: ByteArray?
    ) {
        result.success(bytes)
    }

    private fun readCachedBytes(
        key: String,
        result: MethodChannel.Result
    ) {
        // Any exception while checking or reading the file is treated like a missing file and
        // yields null.
        val bytes = try {
            val file = File(
                File(activity.filesDir, "pulse_video_complete"),
                "$key.mp4"
            )
            // Files larger than 10 * 1024 * 1024 = 10,485,760 bytes are not read, so large videos
            // answer null instead of being loaded whole into memory.
            if (file.isFile && file.length() <= 10 * 1024 * 1024) {
                file.readBytes()
            } else null
        } catch (e: Exception) {
            null
        }
        // This runs on the worker thread, so the reply is posted back to the UI thread, where
        // Flutter channel results are delivered.
        activity.runOnUiThread {
            replyBytes(result, bytes)
        }
    }

    private fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        when (call.method) {
            "readCached" -> {
                val key = call.argument<String>("key") ?: ""
                // The key must be exactly 64 lowercase hex characters. Anything else, including
                // the empty default for a missing argument, answers null without touching disk,
                // and the key can never contain path separators.
                if (!key.matches(Regex("[a-f0-9]{64}"))) {
                    result.success(null)
                    return
                }

                // A new thread is started for each request, so file I/O stays off the calling
                // thread.
                Thread {
                    readCachedBytes(key, result)
                }.start()
            }
            "open" -> {
                // Allows only one player session at a time, and none while a clearing job is
                // running.
                if (pendingResult != null || pendingMaintenance > 0) {
                    result.error("busy", "视频已打开", null)
                    return
                }

                // require and check throw, so a bad argument or a failed preference write lands in
                // the catch below and is reported as a launch error.
                try {
                    val key = call.argument<String>("key") ?: ""
                    require(key.matches(Regex("[a-f0-9]{64}")))
                    val sha256 = call.argument<String>("sha256") ?: ""
                    require(sha256.matches(Regex("[a-f0-9]{64}")))
                    val scope = call.argument<String>("scope") ?: ""
                    val chat = call.argument<String>("chat") ?: ""
                    require(
                        scope.matches(Regex("[a-f0-9]{64}")) &&
                            chat.matches(Regex("[a-f0-9]{64}"))
                    )
                    // commit writes synchronously and returns false on failure, which check turns
                    // into an exception. The stored "scope:chat" value is what the maintenance
                    // branch later filters on.
                    check(
                        activity.getSharedPreferences(
                            "video_keys",
                            Context.MODE_PRIVATE
                        ).edit().putString(key, "$scope:$chat").commit()
                    )
                    // The receiver posts to the main looper, so its channel calls run on the main
                    // thread.
                    val progress = object : ResultReceiver(
                        Handler(Looper.getMainLooper())
                    ) {
                        override fun onReceiveResult(
                            code: Int,
                            data: Bundle?
                        ) {
                            // Code 4 marks the source verified without telling Dart, 2 asks Dart
                            // to share, and 3 with data reports a probe. Any other code with data
                            // is a progress update. Code 3 with null data falls through to the
                            // null check and is dropped.
                            if (code == 4) {
                                sourceVerified = true
                                return
                            }
                            if (code == 2) {
                                channel.invokeMethod(
                                    "share",
                                    mapOf("key" to key)
                                )
                                return
                            }
                            if (code == 3 && data != null) {
                                channel.invokeMethod(
                                    "cdnProbe",
                                    mapOf(
                                        "key" to key,
                                        "kind" to
                                            data.getString("kind"),
                                        "nodeIp" to
                                            data.getString("nodeIp"),
                                        "elapsedMs" to
                                            data.getInt("elapsedMs"),
                                        "bytes" to
                                            data.getInt("bytes"),
                                        "statusCode" to
                                            data.getInt("statusCode"),
                                        "success" to
                                            data.getBoolean("success"),
                                        "errorCode" to
                                            data.getString("errorCode")
                                    )
                                )
                                return
                            }
                            if (data == null) return
                            channel.invokeMethod(
                                "progress",
                                mapOf(
                                    "key" to key,
                                    "received" to
                                        data.getLong("received"),
                                    "total" to data.getLong("total"),
                                    "verified" to
                                        data.getBoolean("verified")
                                )
                            )
                        }
                    }
                    // Boolean extras are true only when the argument is exactly true. Size extras
                    // accept any Number and default to 0L. String extras may be null.
                    val intent = Intent(
                        activity,
                        VideoCacheActivity::class.java
                    )
                        .putExtra(
                            "resolvePlaybackOnFailure",
                            call.argument<Boolean>(
                                "resolvePlaybackOnFailure"
                            ) == true
                        )
                        .putExtra(
                            "sourceVerified",
                            call.argument<Boolean>("sourceVerified") ==
                                true
                        )
                        .putExtra("key", key)
                        .putExtra(
                            "canForward",
                            call.argument<Boolean>("canForward") == true
                        )
                        .putExtra("sha256", sha256)
                        .putExtra("url", call.argument<String>("url"))
                        .putExtra("token", call.argument<String>("token"))
                        .putExtra(
                            "localPath",
                            call.argument<String>("localPath")
                        )
                        .putExtra(
                            "contentType",
                            call.argument<String>("contentType")
                        )
                        .putExtra(
                            "sourcePath",
                            call.argument<String>("sourcePath")
                        )
                        .putExtra(
                            "sourceSize",
                            call.argument<Number>("sourceSize")
                                ?.toLong() ?: 0L
                        )
                        .putExtra(
                            "sourceSha256",
                            call.argument<String>("sourceSha256")
                        )
                        .putExtra(
                            "sourceMime",
                            call.argument<String>("sourceMime")
                        )
                        .putExtra(
                            "size",
                            call.argument<Number>("size")
                                ?.toLong() ?: 0L
                        )
                        .putExtra("progress", progress)
                    // Reset before launch so a code 4 from an earlier session cannot carry over
                    // into this one.
                    sourceVerified = false
                    // Stored before the activity starts so onActivityResult can find it.
                    pendingResult = result
                    activity.startActivityForResult(
                        intent,
                        requestCode
                    )
                } catch (error: Exception) {
                    // The launch failed, so nothing is pending; the error goes to this call's
                    // result instead.
                    pendingResult = null

                    result.error(
                        "video",
                        "无法启动播放器（${error.javaClass.simpleName}）",
                        null
                    )
                }
            }
            "close" -> {
                // Asks the system to finish the player; any pending open result is answered later
                // through onActivityResult, not here.
                activity.finishActivity(requestCode)
                result.success(null)
            }
            "stats", "storageList", "clear", "clearSelected" -> {
                val scope = call.argument<String>("scope") ?: ""
                // chat is optional: null widens the match to every key under the scope, while a
                // value narrows it to exactly "scope:chat".
                val chat = call.argument<String>("chat")
                if (!scope.matches(Regex("[a-f0-9]{64}"))) {
                    result.error("scope", "无效缓存范围", null)
                    return
                }
                val preferences =
                    activity.getSharedPreferences(
                        "video_keys",
                        Context.MODE_PRIVATE
                    )
                // Matches the preference entries written by open; for example, with scope S and
                // chat C the entry value is "S:C".
                val keys = preferences.all.filterValues {
                    it is String && if (chat == null) {
                        it.startsWith("$scope:")
                    } else {
                        it == "$scope:$chat"
                    }
                }.keys
                val items =
                    call.argument<List<Map<String, Any?>>>("items")
                        ?: emptyList()
                val selected = call.method == "clearSelected"
                // clearSelected keeps only item keys that are among the matched keys and drops
                // duplicates; the other methods take every matched key.
                val selectedKeys = if (selected) {
                    items.mapNotNull { it["key"] as? String }
                        .filter { it in keys }.distinct()
                } else keys.toList()
                // Sizes line up index by index with selectedKeys, taking bytes from the first item
                // with that key, or -1 when it is absent or not a number. For example, items
                // [{key:k1, bytes:500}] give [500]. The other methods send null.
                val selectedSizes = if (selected) {
                    selectedKeys.map { key ->
                        (items.firstOrNull { it["key"] == key }
                            ?.get("bytes") as? Number)?.toLong()
                            ?: -1L
                    }.toLongArray()
                } else null
                // Both clear and clearSelected delete. Incrementing here blocks open until the
                // receiver or a failed service start decrements the count.
                val clear = call.method == "clear" || selected
                if (clear) pendingMaintenance++
                val receiver =
                    object : ResultReceiver(
                        Handler(Looper.getMainLooper())
                    ) {
                        override fun onReceiveResult(
                            code: Int,
                            data: Bundle?
                        ) {
                            // Decrementing before the code check lowers the counter on both
                            // success and failure.
                            if (clear) pendingMaintenance--
                            if (code != 0) {
                                result.error(
                                    "cache",
                                    "缓存维护未完成",
                                    null
                                )
                                return
                            }
                            // A missing bundle or list counts as nothing removed.
                            val removed =
                                data?.getStringArrayList(
                                    "removedKeys"
                                ) ?: arrayListOf<String>()
                            // Only keys the service reports as removed lose their preference
                            // entry, so entries for files it did not delete stay listed.
                            if (clear) {
                                preferences.edit().apply {
                                    removed.forEach { remove(it) }
                                }.apply()
                            }
                            if (call.method == "storageList") {
                                // Rows and sizes are paired by index, and a missing size becomes
                                // 0. For example, keys [a, b] with sizes [10] give a=10 and b=0.
                                val rows = data?.getStringArrayList(
                                    "keys"
                                ) ?: arrayListOf<String>()
                                val bytes = data?.getLongArray(
                                    "sizes"
                                ) ?: longArrayOf()
                                result.success(
                                    rows.mapIndexed { index, key ->
                                        mapOf(
                                            "key" to key,
                                            "bytes" to bytes.getOrElse(
                                                index
                                            ) { 0L }
                                        )
                                    }
                                )
                                return
                            }
                            // The remaining methods answer totals; without a bundle, bytes and
                            // files are 0.
                            result.success(
                                mapOf(
                                    "bytes" to (data?.getLong(
                                        "bytes"
                                    ) ?: 0L),
                                    "files" to (data?.getInt(
                                        "files"
                                    ) ?: 0),
                                    "removed" to removed.size
                                )
                            )
                        }
                    }
                // If the service cannot be started, the pendingMaintenance increment is undone and
                // an error is returned instead of waiting for the receiver.
                try {
                    activity.startService(
                        Intent(
                            activity,
                            VideoCacheMaintenanceService::class.java
                        ).putStringArrayListExtra(
                            "keys",
                            ArrayList(selectedKeys)
                        ).putExtra("clear", clear)
                            .putExtra(
                                "list",
                                call.method == "storageList"
                            ).putExtra(
                                "expectedSizes",
                                selectedSizes
                            ).putExtra("result", receiver)
                    )
                } catch (e: Exception) {
                    if (clear) pendingMaintenance--
                    result.error(
                        "cache",
                        "缓存维护暂不可用",
                        null
                    )
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Returns true only for this plugin's request code, so the host can stop dispatching. The
     * reply is "retryNetwork" when the source was verified during the session or the player
     * returned 1. Otherwise it is a boolean that is true only for RESULT_OK; for example,
     * resultCode 0 with no code 4 gives false.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int): Boolean {
        if (requestCode != this.requestCode) return false

        pendingResult?.success(
            if (sourceVerified || resultCode == 1) {
                "retryNetwork"
            } else {
                resultCode == android.app.Activity.RESULT_OK
            }
        )
        // Both fields are reset so the next open starts clean; a repeated result finds no pending
        // result and sends nothing.
        pendingResult = null
        sourceVerified = false

        return true
    }

    /**
     * Answers any outstanding open with false so Dart is not left waiting, then stops receiving
     * channel calls.
     */
    fun dispose() {
        pendingResult?.success(false)
        pendingResult = null
        channel.setMethodCallHandler(null)
    }
}
