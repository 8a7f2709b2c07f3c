/*
 * Tracks the screen's rotation and streams orientation changes to Flutter over an EventChannel. A
 * display listener and a sensor-based orientation listener both feed onConfigChanged, which
 * reports the raw rotation to rotationCallback. It then maps the rotation to an orientation and
 * posts the encoded value to the event sink only when it differs from lastOrientation. Delayed
 * re-checks at 150 and 500 ms follow each change. start and stop must be paired, and the sink only
 * gets events between onListen and onCancel.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Display
import android.view.OrientationEventListener
import android.view.Surface
import android.view.WindowManager
import io.flutter.embedding.engine.systemchannels.PlatformChannel
import io.flutter.plugin.common.EventChannel

/**
 * Manages platform orientation and rotation state and communicates changes to the Dart
 * side of the app.
 *
 * This class listens to display changes and to the orientation sensor, so changes are
 * reported even when they don't come from a plain device rotation.
 */
class OrientationMonitor(private val activity: Activity) : EventChannel.StreamHandler {
    private var eventSink: EventChannel.EventSink? = null
    private var lastOrientation: PlatformChannel.DeviceOrientation? = null
    /**
     * Receives Surface rotation constants (0 to 3); stop clears it, so it must be set again after
     * each restart.
     */
    var rotationCallback: ((Int) -> Unit)? = null

    private val handler = Handler(Looper.getMainLooper())
    private var orientationListener: OrientationEventListener? = null
    /**
     * -1 matches no quarter turn, so the first sensor reading after start always triggers a check.
     */
    private var lastRotation = -1

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
        events?.success(OrientationCodec.encode(getCurrentOrientation()))
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }
    
    @Suppress("DEPRECATION")
    private fun getDisplay(): Display {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30 on, the activity's own display is preferred, with the window manager's
            // default display as the fallback when it is null; older versions use only the default
            // display.
            activity.display ?: (activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        } else {
            (activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        }
    }

    /**
     * Reports the current display rotation to the callback and sends any orientation
     * change to the event sink.
     */
    internal fun onConfigChanged() {
        rotationCallback?.invoke(getDisplay().rotation)
        updateOrientation()
    }

    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {}
        override fun onDisplayChanged(displayId: Int) {
            onConfigChanged()
            // Checks now and again after 150 and 500 ms, in case the rotation value changes after
            // this event.
            scheduleRefresh()
        }
        override fun onDisplayRemoved(displayId: Int) {}
    }

    private fun createOrientationListener(): OrientationEventListener {
        return object : OrientationEventListener(activity) {
            override fun onOrientationChanged(currentOrientation: Int) {
                if (currentOrientation == ORIENTATION_UNKNOWN) {
                    return
                }

                // Rounds the sensor angle to the nearest quarter turn: 350 gives (395 / 90) % 4 =
                // 0, 100 gives 145 / 90 = 1, and 230 gives 275 / 90 = 3.
                val newRotation = ((currentOrientation + 45) / 90) % 4
                // Only a change of quarter triggers checks, so small wobbles within the same
                // quarter are ignored.
                if (newRotation != lastRotation) {
                    lastRotation = newRotation
                    onConfigChanged()
                    scheduleRefresh()
                }
            }
        }
    }

    /**
     * Starts listening to orientation changes.
     */
    fun start() {
        // Seeds lastOrientation, so updateOrientation reports only later changes.
        lastOrientation = computeOrientation()
        lastRotation = -1

        val displayManager = activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        displayManager.registerDisplayListener(displayListener, handler)

        // The listener is created once and reused across start and stop cycles.
        val listener = orientationListener ?: createOrientationListener().also { orientationListener = it }
        // On devices without a usable sensor, only the display listener reports changes.
        if (listener.canDetectOrientation()) {
            listener.enable()
        }

        // Posts the starting orientation so a listening sink learns the state without waiting for
        // a change; a sink that listens later gets the current value from onListen.
        lastOrientation?.let { initialState ->
            handler.post { eventSink?.success(OrientationCodec.encode(initialState)) }
        }
    }

    /**
     * Stops listening to orientation changes.
     */
    fun stop() {
        orientationListener?.disable()
        
        val displayManager = activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        displayManager.unregisterDisplayListener(displayListener)
        
        // Drops pending delayed re-checks so none run after stopping.
        handler.removeCallbacks(refreshRunnable)
        rotationCallback = null
    }

    private val refreshRunnable = Runnable { onConfigChanged() }

    /**
     * Returns the cached value when there is one, and computes it only when nothing is cached.
     */
    private fun getCurrentOrientation(): PlatformChannel.DeviceOrientation {
        return lastOrientation ?: computeOrientation()
    }

    private fun computeOrientation(): PlatformChannel.DeviceOrientation {
        // Maps each Surface rotation to a Flutter device orientation; any other value falls back
        // to PORTRAIT_UP.
        return when (getDisplay().rotation) {
            Surface.ROTATION_0 -> PlatformChannel.DeviceOrientation.PORTRAIT_UP
            Surface.ROTATION_90 -> PlatformChannel.DeviceOrientation.LANDSCAPE_LEFT
            Surface.ROTATION_180 -> PlatformChannel.DeviceOrientation.PORTRAIT_DOWN
            Surface.ROTATION_270 -> PlatformChannel.DeviceOrientation.LANDSCAPE_RIGHT
            else -> PlatformChannel.DeviceOrientation.PORTRAIT_UP
        }
    }

    internal fun scheduleRefresh() {
        // Each call queues two more runs of the same Runnable, and only stop removes them, so
        // repeated calls can stack several checks; updateOrientation sends nothing unless the
        // orientation changed.
        handler.postDelayed(refreshRunnable, 150)
        handler.postDelayed(refreshRunnable, 500)
    }

    private fun updateOrientation() {
        val orientation = computeOrientation()
        // Sending only on a change keeps the repeated checks from sending duplicates to the sink.
        if (orientation != lastOrientation) {
            lastOrientation = orientation
            // Posted to the main handler, so the sink is always called on the UI thread.
            handler.post {
                eventSink?.success(OrientationCodec.encode(orientation))
            }
        }
    }
}
