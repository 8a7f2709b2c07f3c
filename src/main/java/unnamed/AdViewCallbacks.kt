package unnamed

import android.widget.FrameLayout

/**
 * Told by FlameNativeAdBridge when an ad instance gets the container its ad shows in, and when
 * that container goes away.
 */
interface AdViewCallbacks {
    fun onAdViewCreated(instanceId: String, container: FrameLayout)

    fun onAdViewRemoved(instanceId: String)
}
