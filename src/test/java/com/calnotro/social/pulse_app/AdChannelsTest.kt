/*
 * Robolectric tests that call MainActivity's native-ad and reward-ad channels as Dart would. Each
 * test clears the ad SDK's static state, launches the activity and subscribes an Events sink to
 * the ad event stream. The tests then check the replies, the events sent, the views added and
 * removed, and the activities started. Because the main looper is paused, idleMain and idleFor
 * decide when posted and delayed work runs.
 */
package com.calnotro.social.pulse_app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.flame.sdk.core.FlameSdk
import com.flame.sdk.test.RewardAdActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import unnamed.AdRewardOverlay

@RunWith(RobolectricTestRunner::class)
class AdChannelsTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * Collects every ad event sent after setup; tests read the single or last entry.
     */
    private val events = Events()

    @Before
    fun start() {
        // The SDK state lives in statics, which outlive a test in Robolectric's shared sandbox.
        FlameSdk::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        (AdRewardOverlay::class.java.getDeclaredField("initializedProviders").apply { isAccessible = true }.get(null) as MutableSet<*>).clear()
        controller = launch()
        activity = controller.get()
        // The sink is subscribed before any load, so even the first failure event is recorded.
        activity.flutterEngine.dartExecutor.listen("flame_native_ad/events", null, events)
    }

    /**
     * Every call targets instance "feed"; an instanceId in arguments would override it, since
     * later map entries win.
     */
    private fun ad(method: String, vararg arguments: Pair<String, Any?>) =
        activity.call("flame_native_ad", method, mapOf("instanceId" to "feed", *arguments))

    /**
     * Moves the paused looper's clock forward and runs the delayed tasks that fall due, unlike
     * idleMain, which runs only tasks due now.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Null both when the decor holds no TextView and when it holds more than one.
     */
    private fun label(adActivity: Activity): TextView? =
        (adActivity.window.decorView as ViewGroup).let { decor ->
            (0 until decor.childCount).map { decor.getChildAt(it) }.filterIsInstance<TextView>().singleOrNull()
        }

    @Test
    fun prepareSdkAttachesTheInitProvidersOrReportsTheFailure() {
        // Without the init provider, prepareSdk must fail and leave the SDK uninitialized. Once
        // the provider is restored it succeeds, and the third call shows that a repeat also
        // succeeds.
        val flame = ComponentName(activity, "com.fl.saas.adx.util.FLInitProvider")
        val info = shadowOf(activity.packageManager).removeProvider(flame)
        assertEquals("ad_prepare_failed", activity.call("pulse/ad_reward", "prepareSdk").errorCode)
        assertEquals(false, FlameSdk.isInitialized())
        shadowOf(activity.packageManager).addOrUpdateProvider(info)
        assertNull(activity.call("pulse/ad_reward", "prepareSdk").errorCode)
        assertTrue(FlameSdk.isInitialized())
        assertNull(activity.call("pulse/ad_reward", "prepareSdk").errorCode)
    }

    @Test
    fun stateLabelsTheAdActivityUntilHiddenOrClosed() {
        activity.call("pulse/ad_reward", "state", mapOf("phase" to "verifying"))
        // An ordinary activity started after the state call gets no label, so only the reward-ad
        // activity is labelled.
        val other = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertNull(label(other))
        controller.pause()
        val adActivity = Robolectric.buildActivity(RewardAdActivity::class.java).setup().get()
        assertEquals("观看完成 · 奖励核验中", label(adActivity)!!.text)
        activity.call("pulse/ad_reward", "state", mapOf("phase" to "credited", "coins" to "50"))
        // The credited text is expected only after one second has passed, so the update must be
        // delayed rather than immediate.
        idleFor(1000)
        assertEquals("+50 金币已到账", label(adActivity)!!.text)
        activity.call("pulse/ad_reward", "state", mapOf("phase" to "hidden"))
        assertNull(label(adActivity))

        activity.call("pulse/ad_reward", "state", mapOf("phase" to "verifying", "coins" to "50"))
        // A label comes back for the next reward-ad activity after a new verifying state, so
        // hiding it earlier was not permanent.
        Robolectric.buildActivity(RewardAdActivity::class.java).setup().get().also { assertTrue(label(it) != null) }
        activity.call("pulse/ad_reward", "adClosed")
        idleFor(300)
        // Within 300 ms of adClosed, MainActivity is started again with REORDER_TO_FRONT, which
        // brings the existing instance forward instead of creating a new one.
        val relaunch = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, relaunch.component!!.className)
        assertTrue(relaunch.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
    }

    @Test
    fun loadsShowsAndClosesANativeAdInItsView() {
        ad("load", "placementId" to "p1", "adViewWidth" to 300, "adViewHeight" to 250)
        // Before prepareSdk, load fails through an event, not a reply error.
        assertEquals(mapOf("type" to "onAdLoadFailed", "instanceId" to "feed", "code" to "sdk_not_initialized", "msg" to "SDK not initialized"), events.received.single())
        activity.call("pulse/ad_reward", "prepareSdk")
        // Platform view 3 is bound to instance "feed", the one every ad() call targets.
        val view = activity.flutterEngine.platformViewsController.createView(activity, "flame_native_ad/view", 3, mapOf("instanceId" to "feed")).view as FrameLayout

        ad("load", "placementId" to "p1", "adViewWidth" to 300, "adViewHeight" to 250)
        assertEquals(true, ad("isLoading").value)
        idleFor(500)
        assertEquals(true, ad("isReady").value)
        assertEquals("onAdLoaded", (events.received.last() as Map<*, *>)["type"])
        ad("show")
        assertEquals("onAdShow", (events.received.last() as Map<*, *>)["type"])
        // Showing uses up the loaded ad, so the instance is no longer ready.
        assertEquals(false, ad("isReady").value)
        val container = view.getChildAt(0) as FrameLayout
        val placeholder = container.getChildAt(0) as FrameLayout
        // The close control is the second child of the placeholder inside the view's first
        // container; clicking it closes the ad and empties the view.
        placeholder.getChildAt(1).performClick()
        idleMain()
        assertEquals("onAdClosed", (events.received.last() as Map<*, *>)["type"])
        assertEquals(0, view.childCount)

        ad("load", "placementId" to "p1", "adViewWidth" to 300, "adViewHeight" to 250)
        // Loading again puts a container back into the view; destroy removes it and also ends
        // loading.
        assertEquals(1, view.childCount)
        ad("destroy")
        assertEquals(0, view.childCount)
        assertEquals(false, ad("isLoading").value)
    }

    @Test
    fun loadRefusesBadArgumentsAndAMissingActivity() {
        // A missing placementId, or a width of 0, is rejected before the SDK is involved.
        assertEquals("invalid_args", ad("load", "adViewWidth" to 300, "adViewHeight" to 250).errorCode)
        assertEquals("invalid_args", ad("load", "placementId" to "p1", "adViewWidth" to 0, "adViewHeight" to 250).errorCode)
        assertEquals("no_ad_instance", ad("show").errorCode)
        controller.pause().stop().destroy()
        // Once the host activity is destroyed, load has no activity to use.
        assertEquals("no_activity", ad("load", "placementId" to "p1", "adViewWidth" to 300, "adViewHeight" to 250).errorCode)
    }
}
