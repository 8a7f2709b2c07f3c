/*
 * Hosts a Flutter platform view: a SurfaceView inside a black FrameLayout, with playback carried
 * out by a bound PostVideoPlaybackService that it drives through Messenger messages. Flutter calls
 * on this view's channel become service commands. Service replies arrive on a main-looper Handler
 * and are forwarded back as channel invocations. MSG_PLAY is sent only once the service is
 * connected and a surface exists; whichever happens last triggers loadIfReady, and loadSent stops
 * repeats. Gallery exports park their Flutter result in pendingResults under a random id until a
 * reply, the timeout, a disconnect or dispose answers it.
 */
package unnamed

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import com.calnotro.social.pulse_app.PostVideoPlaybackService

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

import java.util.UUID

class PostVideoPlatformView(
    context: Context,
    private val viewId: Int,
    params: Map<String, Any?>?,
    private val binaryMessenger: BinaryMessenger,
) : PlatformView {
    /**
     * The view returned by getView; it holds surfaceView at full size.
     */
    private val container = FrameLayout(context)
    private val surfaceView = SurfaceView(context)
    /**
     * The channel name includes viewId, so each view instance talks on its own channel.
     */
    private val channel = MethodChannel(binaryMessenger, "linkora/post-video/$viewId")
    /**
     * A null params becomes an empty map, so every lookup below yields null and falls back to its
     * default.
     */
    private val params = params ?: emptyMap()
    /**
     * When true, dispose only detaches the surface (MSG_DETACH) and does not release the session
     * (MSG_CLEANUP).
     */
    private val preserveOnDispose = this.params["preserveOnDispose"] as? Boolean ?: false
    /**
     * Set on connect and cleared on disconnect; send is a no-op while it is null.
     */
    private var serviceMessenger: Messenger? = null
    /**
     * The return value of bindService, used only to decide whether dispose unbinds. serviceBound
     * instead tracks the live connection.
     */
    private var bound = false
    private var serviceBound = false
    /**
     * Guards against sending load (MSG_PLAY) twice for the same surface. It is reset on a new surface,
     * disconnect, destroy and reattach.
     */
    private var loadSent = false
    /**
     * Null before surfaceCreated and after surfaceDestroyed; loadIfReady waits for it.
     */
    private var surface: Surface? = null
    /**
     * Outstanding export results keyed by request id. Every entry is answered exactly once:
     * removed by a reply or expiry, or failed in bulk on disconnect or dispose.
     */
    private val pendingResults = linkedMapOf<String, MethodChannel.Result>()
    private val handler = Handler(Looper.getMainLooper(), ::handleMessage)
    /**
     * Attached as replyTo on every outgoing message, so the service's answers land in
     * handleMessage.
     */
    private val replyMessenger = Messenger(handler)

    private val serviceConnection = object : ServiceConnection {
        // The connection may arrive before or after the surface; loadIfReady covers both orders.
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            serviceMessenger = Messenger(binder)
            serviceBound = true
            loadIfReady()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Tells Flutter, fails every pending export, and resets loadSent so a later reconnect
            // can send MSG_PLAY again.
            channel.invokeMethod("playbackError", "decoder_process_disconnected")
            pendingResults.values.forEach {
                it.error("gallery_export", "播放服务已断开，请重新打开后重试", null)
            }
            pendingResults.clear()
            serviceMessenger = null
            serviceBound = false
            loadSent = false
        }
    }

    private val surfaceCallback = object : SurfaceHolder.Callback {
        // A new Surface object must be handed to the service, so loadSent is reset to force a
        // fresh MSG_PLAY.
        override fun surfaceCreated(holder: SurfaceHolder) {
            surface = holder.surface
            loadSent = false
            loadIfReady()
        }

        override fun surfaceChanged(
            holder: SurfaceHolder,
            format: Int,
            width: Int,
            height: Int
        ) {
            // loadSent is not reset here, so a size or format change after loading only updates
            // the stored reference and sends nothing.
            surface = holder.surface
            loadIfReady()
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            // Tells the service to detach (MSG_DETACH) while the surface is still valid.
            if (serviceMessenger != null) {
                send(PostVideoPlaybackService.MSG_DETACH, Bundle().apply {
                    putString("session", this@PostVideoPlatformView.params["session"] as? String)
                    putInt("viewId", viewId)
                })
            }
            // Cleared after detaching, so loadIfReady waits for the next surfaceCreated.
            surface = null
            loadSent = false
        }
    }

    init {
        container.setBackgroundColor(Color.BLACK)
        surfaceView.holder.addCallback(surfaceCallback)
        container.addView(
            surfaceView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
        )
        channel.setMethodCallHandler(::onMethodCall)
        // If bindService returns false, no connection callback ever fires, nothing plays, and
        // dispose skips unbindService.
        bound = context.bindService(
            Intent(context, PostVideoPlaybackService::class.java),
            serviceConnection,
            Context.BIND_AUTO_CREATE,
        )
    }

    // Replies from the playback service: CDN probe, error, state and gallery export result.
    private fun handleMessage(message: Message): Boolean {
        // Unknown message codes are ignored; the method always returns true to mark the message
        // handled.
        when (message.what) {
            // Bundle getters yield null for missing strings and 0 or false for missing numbers and
            // flags.
            PostVideoPlaybackService.MSG_DOWNLOAD_STATS -> channel.invokeMethod("cdnProbe", mapOf(
                "key" to message.data.getString("key"),
                "nodeIp" to message.data.getString("nodeIp"),
                "statusCode" to message.data.getInt("statusCode"),
                "bytes" to message.data.getInt("bytes"),
                "elapsedMs" to message.data.getInt("elapsedMs"),
                "success" to message.data.getBoolean("success"),
                "errorCode" to message.data.getString("errorCode"),
                "kind" to message.data.getString("kind"),
            ))
            PostVideoPlaybackService.MSG_ERROR -> channel.invokeMethod("playbackError", message.data.getString("code"))
            // Absent pixelRatio and playbackSpeed default to 1, and absent firstFrameMs defaults
            // to -1.
            PostVideoPlaybackService.MSG_POSITION -> channel.invokeMethod("playbackState", mapOf(
                "session" to message.data.getString("session"),
                "positionMs" to message.data.getLong("positionMs"),
                "bufferedPositionMs" to message.data.getLong("bufferedPositionMs"),
                "durationMs" to message.data.getLong("durationMs"),
                "videoWidth" to message.data.getInt("videoWidth"),
                "videoHeight" to message.data.getInt("videoHeight"),
                "pixelRatio" to message.data.getFloat("pixelRatio", 1f),
                "isPlaying" to message.data.getBoolean("isPlaying"),
                "playWhenReady" to message.data.getBoolean("playWhenReady"),
                "firstFrameMs" to message.data.getLong("firstFrameMs", -1),
                "seekGeneration" to message.data.getInt("seekGeneration"),
                "deviceModel" to message.data.getString("deviceModel"),
                "androidApi" to message.data.getInt("androidApi"),
                "isMuted" to message.data.getBoolean("isMuted"),
                "isBuffering" to message.data.getBoolean("isBuffering"),
                "playbackState" to message.data.getInt("playbackState"),
                "cachedBytes" to message.data.getLong("cachedBytes"),
                "cacheSize" to message.data.getLong("cacheSize"),
                "cacheVerified" to message.data.getBoolean("cacheVerified"),
                "localSource" to message.data.getBoolean("localSource"),
                "playbackSpeed" to message.data.getFloat("playbackSpeed", 1f),
            ))
            PostVideoPlaybackService.MSG_EXPORT_RESULT -> {
                // Removing the entry answers the result at most once. If the 180-second expiry
                // already removed it, result is null and the late reply is dropped.
                val result = pendingResults.remove(message.data.getString("requestId"))
                val error = message.data.getString("error")
                if (error == null) result?.success(null) else result?.error("gallery_export", error, null)
            }
        }
        return true
    }

    /**
     * Runs from the delayed callback. If the reply already arrived, remove returns null and
     * nothing happens.
     */
    private fun expirePendingRequest(requestId: String) {
        pendingResults.remove(requestId)?.error(
            "gallery_export",
            "保存仍在处理中，请稍后查看相册",
            null,
        )
    }

    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // saveGallery and reattach map to null here, so they are handled before the null check
        // that answers notImplemented.
        val command = when (call.method) {
            "play" -> PostVideoPlaybackService.MSG_RESUME
            "pause" -> PostVideoPlaybackService.MSG_PAUSE
            "mute" -> PostVideoPlaybackService.MSG_AUDIO
            "speed" -> PostVideoPlaybackService.MSG_SPEED
            "seek" -> PostVideoPlaybackService.MSG_SEEK
            else -> null
        }
        if (call.method == "saveGallery") {
            // The permission is checked only below API 29. From API 29 the export goes straight to
            // the service.
            if (
                Build.VERSION.SDK_INT < 29 &&
                ContextCompat.checkSelfPermission(
                    container.context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Unwraps the ContextWrapper chain down to an Activity. If none is found, no
                // permission request is made, but the call still fails below.
                var activityContext = container.context
                while (activityContext is ContextWrapper && activityContext !is Activity) {
                    activityContext = activityContext.baseContext
                }
                (activityContext as? Activity)?.requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    4915,
                )
                // The call fails at once even when a request was shown; the user has to tap save
                // again after granting.
                result.error("gallery_permission", "请允许相册存储权限，然后再次点击保存", null)
                return
            }
            val messenger = serviceMessenger
            if (messenger == null || !serviceBound) {
                result.error("gallery_export", "播放器尚未就绪，请稍后重试", null)
                return
            }
            // The random id is echoed back in MSG_EXPORT_RESULT to find this result.
            val requestId = UUID.randomUUID().toString()
            pendingResults[requestId] = result
            send(PostVideoPlaybackService.MSG_EXPORT, Bundle().apply {
                putString("session", params["session"] as? String)
                putString("requestId", requestId)
            })
            // 180_000 ms is three minutes without a reply before the result errors. dispose
            // cancels this timer through removeCallbacksAndMessages.
            handler.postDelayed({ expirePendingRequest(requestId) }, 180_000)
            return
        }
        if (call.method == "reattach") {
            // Forces MSG_PLAY to be resent with the current surface. It still reports success when
            // the service or the surface is not ready and nothing is sent.
            loadSent = false
            loadIfReady()
            result.success(null)
            return
        }
        if (command == null) {
            result.notImplemented()
            return
        }
        val bundle = Bundle().apply {
            putString("session", params["session"] as? String)
        }
        // Numbers are read as Number so that int or double arguments both work; for example, speed
        // 2 becomes 2.0f. The defaults are muted true, speed 1 and position 0.
        if (call.method == "mute") bundle.putBoolean("muted", call.argument<Boolean>("muted") ?: true)
        if (call.method == "speed") bundle.putFloat("speed", call.argument<Number>("speed")?.toFloat() ?: 1f)
        if (call.method == "seek") bundle.putLong("positionMs", call.argument<Number>("positionMs")?.toLong() ?: 0L)
        // Success is reported without waiting for the service. If it is not connected, send drops
        // the command silently.
        send(command, bundle)
        result.success(null)
    }

    override fun getView(): View = container

    override fun dispose() {
        // Detaching the handler first stops any further Flutter calls during teardown.
        channel.setMethodCallHandler(null)
        // The surface check skips MSG_DETACH when surfaceDestroyed has already sent it and cleared
        // surface.
        if (preserveOnDispose && surface != null) {
            send(PostVideoPlaybackService.MSG_DETACH, Bundle().apply {
                putString("session", params["session"] as? String)
                putInt("viewId", viewId)
            })
        }
        if (!preserveOnDispose) {
            send(PostVideoPlaybackService.MSG_CLEANUP, Bundle().apply {
                putString("session", params["session"] as? String)
                putInt("viewId", viewId)
            })
        }
        // Unbinds only when bindService succeeded in init.
        if (bound) container.context.unbindService(serviceConnection)
        surfaceView.holder.removeCallback(surfaceCallback)
        pendingResults.values.forEach {
            it.error("gallery_export", "视频已关闭", null)
        }
        pendingResults.clear()
        // Cancels the pending expiry timers and any queued service replies.
        handler.removeCallbacksAndMessages(null)
    }

    private fun send(command: Int, bundle: Bundle) {
        // Any exception from sending, such as a dead remote, is swallowed and the message is lost.
        runCatching {
            serviceMessenger?.send(Message.obtain(null, command).apply {
                data = bundle
                replyTo = replyMessenger
            })
        }
    }

    private fun loadIfReady() {
        // Needs a live connection, a surface and no load already sent for this surface.
        if (!serviceBound || surface == null || loadSent) return
        // url, key and sha256 are required; if any one is missing, nothing is sent.
        val url = params["url"] as? String ?: return
        val key = params["key"] as? String ?: return
        val sha256 = params["sha256"] as? String ?: return
        // Set before sending, so a failed send is not retried until something resets loadSent.
        loadSent = true
        send(PostVideoPlaybackService.MSG_PLAY, Bundle().apply {
            putString("url", url)
            putString("key", key)
            putString("session", this@PostVideoPlatformView.params["session"] as? String)
            putString("sha256", sha256)
            putInt("viewId", viewId)
            putBoolean("preview", this@PostVideoPlatformView.params["preview"] as? Boolean ?: false)
            putLong("previewStartMs", (this@PostVideoPlatformView.params["previewStartMs"] as? Number)?.toLong() ?: 0L)
            // The default end is 60 * 60 * 1000 = 3,600,000 ms, one hour.
            putLong("previewEndMs", (this@PostVideoPlatformView.params["previewEndMs"] as? Number)?.toLong() ?: 60 * 60 * 1000L)
            putLong("size", (this@PostVideoPlatformView.params["size"] as? Number)?.toLong() ?: 0L)
            // Surface is Parcelable, so it travels to the service inside the Bundle.
            putParcelable("surface", surface)
            putBoolean("autoplay", this@PostVideoPlatformView.params["autoplay"] as? Boolean ?: true)
            putBoolean("muted", this@PostVideoPlatformView.params["muted"] as? Boolean ?: true)
            putBoolean("cover", this@PostVideoPlatformView.params["cover"] as? Boolean ?: false)
            putBoolean("loop", this@PostVideoPlatformView.params["loop"] as? Boolean ?: false)
            (this@PostVideoPlatformView.params["localPath"] as? String)?.let { putString("localPath", it) }
            (this@PostVideoPlatformView.params["localSha256"] as? String)?.let { putString("localSha256", it) }
            // The local-file strings are added only when present, while localSize is always sent
            // and defaults to 0.
            putLong("localSize", (this@PostVideoPlatformView.params["localSize"] as? Number)?.toLong() ?: 0L)
            (this@PostVideoPlatformView.params["localMime"] as? String)?.let { putString("localMime", it) }
        })
    }
}
