/*
 * Hosts the Flutter engine and connects each native handler to the Dart side.
 * configureFlutterEngine builds the handlers, binds them to method and event channels, and
 * registers two platform-view factories. The lifecycle overrides then pass activity results,
 * permission results, resume, pause and configuration changes to those handlers, so they rely on
 * configureFlutterEngine having run first. The two ad maps are shared between the AdViewCallbacks
 * methods and AdPlatformView, so a container and its host view meet whichever of them appears
 * first. cleanUpFlutterEngine releases the handlers before the engine goes away.
 */
package com.calnotro.social.pulse_app

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import unnamed.AdRewardOverlay
import unnamed.AdViewCallbacks
import unnamed.CameraCapture
import unnamed.FileSaveHandler
import unnamed.FlameNativeAdBridge
import unnamed.MediaProcessor
import unnamed.MessageNotifier
import unnamed.OrientationMonitor
import unnamed.PostVideoPlatformView
import unnamed.UpdateDownloader
import unnamed.VideoCachePlugin
import unnamed.VoiceMessageHandler

/**
 * The Flutter host: wires each native handler to its channel, and routes activity results,
 * permission results and new intents to them.
 */
class MainActivity : FlutterActivity(), AdViewCallbacks {
    private lateinit var fileSaveHandler: FileSaveHandler
    private lateinit var cameraCapture: CameraCapture
    private lateinit var mediaProcessor: MediaProcessor
    private lateinit var messageNotifier: MessageNotifier
    private lateinit var orientationMonitor: OrientationMonitor
    private lateinit var updateDownloader: UpdateDownloader
    private lateinit var videoPreparationBridge: VideoPreparationBridge
    private lateinit var videoCachePlugin: VideoCachePlugin
    private lateinit var voiceMessageHandler: VoiceMessageHandler
    private lateinit var adRewardOverlay: AdRewardOverlay
    private val flameNativeAdBridge = FlameNativeAdBridge()
    // Ad containers the bridge handed over, and the platform views that show them, by instance id.
    private val adContainers = HashMap<String, FrameLayout>()
    private val adHosts = HashMap<String, FrameLayout>()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        fileSaveHandler = FileSaveHandler(this)
        cameraCapture = CameraCapture(this)
        mediaProcessor = MediaProcessor(this)
        // Calls on this channel go to onFilesCall, which offers each call to fileSaveHandler
        // before trying its own methods.
        MethodChannel(messenger, "pulse/files").setMethodCallHandler(::onFilesCall)

        adRewardOverlay = AdRewardOverlay(this, MethodChannel(messenger, "pulse/ad_reward"))

        // The bridge gets the activity and this listener before its channels are bound, so calls
        // that arrive early already have both.
        flameNativeAdBridge.setActivity(this)
        flameNativeAdBridge.setListener(this)
        // The same bridge object answers method calls and serves the event stream.
        MethodChannel(messenger, "flame_native_ad").setMethodCallHandler(flameNativeAdBridge)
        EventChannel(messenger, "flame_native_ad/events").setStreamHandler(flameNativeAdBridge)

        messageNotifier = MessageNotifier(this)
        MethodChannel(messenger, "pulse/notifications").setMethodCallHandler(::onNotificationsCall)

        orientationMonitor = OrientationMonitor(this)
        EventChannel(messenger, "pulse/orientation").setStreamHandler(orientationMonitor)

        updateDownloader = UpdateDownloader(this)
        MethodChannel(messenger, "pulse/update").setMethodCallHandler(updateDownloader::dispatchCall)

        // The channel is created first because the bridge needs it in its constructor; its handler
        // is set only once the bridge exists.
        val prepareChannel = MethodChannel(messenger, "pulse/video_prepare")
        videoPreparationBridge = VideoPreparationBridge(this, prepareChannel)
        prepareChannel.setMethodCallHandler(videoPreparationBridge::onMethodCall)

        // These two receive the engine or the messenger directly, and no channel is bound for them
        // here.
        videoCachePlugin = VideoCachePlugin(this, flutterEngine)
        voiceMessageHandler = VoiceMessageHandler(this, messenger)

        val registry = flutterEngine.platformViewsController.registry
        registry.registerViewFactory("flame_native_ad/view", object : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
            override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
                AdPlatformView(context, (args as? Map<*, *>)?.get("instanceId") as? String ?: "__legacy__")
        })
        registry.registerViewFactory("linkora/post-video", object : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
            @Suppress("UNCHECKED_CAST")
            override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
                PostVideoPlatformView(context, viewId, args as? Map<String, Any?>, messenger)
        })
    }

    private fun onFilesCall(call: MethodCall, result: MethodChannel.Result) {
        // A true return means fileSaveHandler has already answered the call, so nothing else may
        // reply.
        if (fileSaveHandler.onMethodCall(call, result)) return
        when (call.method) {
            "capture" -> cameraCapture.start(
                call.argument<Boolean>("video") == true,
                result,
                call.argument<Boolean>("withAudio") == true,
                call.argument<Number>("limit")?.toLong() ?: (1024L * 1024L * 1024L),
            )
            "closeCapture" -> {
                cameraCapture.close()
                // Closing is synchronous, so the reply is sent immediately.
                result.success(null)
            }
            "stageAttachment" -> Thread {
                try {
                    // A missing uri or maxBytes makes requireNotNull throw, and that failure is
                    // returned as a stage_attachment error.
                    val staged = mediaProcessor.stageAttachment(
                        Uri.parse(requireNotNull(call.argument<String>("uri"))),
                        requireNotNull(call.argument<Number>("maxBytes")).toLong(),
                        call.argument<Boolean>("imageCompression") == true,
                    )
                    runOnUiThread { result.success(staged) }
                } catch (error: Exception) {
                    // When the exception has no message, a fixed fallback text is sent instead.
                    runOnUiThread { result.error("stage_attachment", error.message ?: "附件暂存失败", null) }
                }
            }.start()
            else -> result.notImplemented()
        }
    }

    private fun onNotificationsCall(call: MethodCall, result: MethodChannel.Result) {
        val notifier = messageNotifier
        // A missing key throws IllegalArgumentException with a message such as "chatId required",
        // which the catch below turns into invalid_args.
        fun text(key: String): String = requireNotNull(call.argument<String>(key)) { "$key required" }
        val value: Any? = try {
            // An unknown method returns notImplemented straight out of the function, so the
            // success call at the end is skipped. A missing badge count is sent as 0.
            when (call.method) {
                "login" -> notifier.onLogin(text("session"), text("account"), call.argument<String>("userId"))
                "canNotify" -> notifier.canNotify(text("session"), text("chatId"), text("messageId"))
                "show" -> notifier.showMessageNotification(text("session"), text("chatId"), text("messageId"), text("title"), text("body"))
                "playAlert" -> notifier.playAlertSound(text("session"), text("chatId"), text("messageId"))
                "badge" -> notifier.updateBadge(text("session"), call.argument<Number>("count")?.toInt() ?: 0)
                "cancelChat" -> notifier.cancelChatNotifications(text("session"), text("chatId"), call.argument<String>("messageId"))
                "deepLink" -> notifier.extractDeepLinkParams(text("session"))
                "logout" -> notifier.onLogout(text("session"))
                else -> return result.notImplemented()
            }
        } catch (error: IllegalArgumentException) {
            // This also catches any IllegalArgumentException thrown inside the notifier, while
            // other exceptions propagate.
            return result.error("invalid_args", error.message, null)
        }
        // Notifier calls that return Unit reply null, because the standard codec can carry null
        // but not Unit.
        result.success(value.takeUnless { it == Unit })
    }

    override fun onAdViewCreated(instanceId: String, container: FrameLayout) {
        // The container is stored even when no host exists yet. A host created later picks it up
        // in its init.
        adContainers[instanceId] = container
        adHosts[instanceId]?.let { show(container, it) }
    }

    override fun onAdViewRemoved(instanceId: String) {
        // Only the container entry is dropped. The host entry stays, so a later container for the
        // same id attaches to it.
        adContainers.remove(instanceId)?.let { (it.parent as? ViewGroup)?.removeView(it) }
    }

    private fun show(container: FrameLayout, host: FrameLayout) {
        // The early return skips a pointless re-add. Otherwise the container is detached from its
        // previous parent first, because addView throws when a child already has a parent.
        if (container.parent === host) return
        (container.parent as? ViewGroup)?.removeView(container)
        host.addView(container, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    /** The `flame_native_ad/view` platform view: it shows the container of its ad instance. */
    private inner class AdPlatformView(context: Context, private val instanceId: String) : PlatformView {
        private val host = FrameLayout(context)

        init {
            // The host is registered before the lookup. If the container already exists it is
            // attached now; otherwise onAdViewCreated attaches it later.
            adHosts[instanceId] = host
            adContainers[instanceId]?.let { show(it, host) }
        }

        override fun getView(): View = host

        override fun dispose() {
            // The entry is removed only if it is still this host, so a newer view for the same id
            // keeps its registration. Clearing the host frees the container to join another
            // parent.
            if (adHosts[instanceId] === host) adHosts.remove(instanceId)
            host.removeAllViews()
        }
    }

    override fun onResume() {
        super.onResume()
        // The monitor runs only between resume and pause.
        orientationMonitor.start()
    }

    override fun onPause() {
        orientationMonitor.stop()
        super.onPause()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The monitor is told after the framework has applied the new configuration.
        orientationMonitor.onConfigChanged()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Kept so that deepLink reads the notification that was tapped while the app ran.
        setIntent(intent)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Each handler returns true when it claims the request code. The chain stops at the first
        // claim, and unclaimed codes reach super.
        if (cameraCapture.onActivityResult(requestCode, resultCode, data) ||
            fileSaveHandler.onActivityResult(requestCode, resultCode, data) ||
            videoCachePlugin.onActivityResult(requestCode, resultCode)
        ) return
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // This uses the same first-claim chain as activity results, with only the request code
        // passed on.
        if (cameraCapture.onRequestPermissionsResult(requestCode) ||
            voiceMessageHandler.onRequestPermissionsResult(requestCode)
        ) return
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // The handlers are released before super tears the engine down. The ad bridge loses its
        // activity reference here.
        fileSaveHandler.cancelPending()
        cameraCapture.close()
        adRewardOverlay.dispose()
        flameNativeAdBridge.setActivity(null)
        videoPreparationBridge.dispose()
        videoCachePlugin.dispose()
        voiceMessageHandler.dispose()
        super.cleanUpFlutterEngine(flutterEngine)
    }
}
