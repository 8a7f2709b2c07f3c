/*
 * Shows a small reward-progress label on top of third-party ad activities that run in the host
 * app's task, driven by phase and coin values pushed over a Flutter method channel. The channel
 * handler sets phase and coins, then starts or stops a once-per-second ticker that rewrites the
 * label. Activity lifecycle callbacks attach the label when a matching ad activity resumes and
 * remove it when that activity pauses or is destroyed. Only one label exists at a time, tracked by
 * overlayView and shownActivity, and dispose must be called to stop the ticker and unregister the
 * callbacks.
 */
package unnamed

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.calnotro.social.pulse_app.MainActivity
import io.flutter.plugin.common.MethodChannel

/**
 * 在第三方广告页面上叠加显示奖励进度提示，广告状态由 Flutter 通道同步。
 */
@SuppressLint("SetTextI18n")
class AdRewardOverlay(
    private val hostActivity: MainActivity,
    channel: MethodChannel,
) : Application.ActivityLifecycleCallbacks {
    /**
     * Main-looper handler, so the ticker, the label edits and the delayed relaunch all run on the
     * UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var overlayView: TextView? = null
    private var shownActivity: Activity? = null
    /**
     * Any value that is not "hidden" shows the label; values other than "verifying" and "credited"
     * get the default text in updateText.
     */
    private var phase: String = "hidden" // hidden | verifying | credited
    /**
     * Keeps its previous value when a "state" call carries no coins argument, so "credited" still
     * shows the last known amount.
     */
    private var coins: String = ""
    /**
     * Starts true on the assumption that the host is in front when this object is built;
     * onActivityResumed and onActivityPaused keep it current.
     */
    private var hostResumed = true

    init {
        // Registered on the whole application, so resumes and pauses of other activities,
        // including ad screens, reach this object.
        hostActivity.application.registerActivityLifecycleCallbacks(this)
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "prepareSdk" -> {
                    try {
                        // Providers already attached are skipped, so a repeated call attaches
                        // nothing twice; any exception, such as a class or manifest entry that
                        // cannot be found, becomes the "ad_prepare_failed" error.
                        ProviderInitializer.initProviders(hostActivity.application)
                        result.success(null)
                    } catch (_: Exception) {
                        result.error("ad_prepare_failed", "广告组件暂不可用", null)
                    }
                }

                "adClosed" -> {
                    // Setting "hidden" first means a later resume of the ad activity does not
                    // reattach the label.
                    phase = "hidden"
                    removeOverlay()
                    // The 300 ms delay gives the ad activity time to pause or finish, and
                    // relaunchHost then skips the start if the host has already come back on its
                    // own.
                    handler.postDelayed({ relaunchHost() }, 300)
                    result.success(null)
                }

                "state" -> {
                    // A missing phase falls back to "hidden", which removes the label.
                    phase = call.argument<String>("phase") ?: "hidden"
                    coins = call.argument<String>("coins") ?: coins
                    // Removing before posting keeps a single ticker chain; without it each "state"
                    // call would add another once-per-second loop.
                    handler.removeCallbacks(ticker)
                    if (phase == "hidden") {
                        removeOverlay()
                    } else {
                        // The ticker only refreshes the text of a label that is already attached;
                        // if none is attached, the next matching onActivityResumed creates it.
                        handler.post(ticker)
                    }
                    result.success(null)
                }

                else -> result.notImplemented()
            }
        }
    }

    /**
     * Refreshes the label text and reposts itself every 1000 ms until phase becomes "hidden",
     * which ends the chain.
     */
    private val ticker: Runnable = object : Runnable {
        override fun run() {
            updateText()
            if (phase != "hidden") {
                handler.postDelayed(this, 1000)
            }
        }
    }

    private fun relaunchHost() {
        if (hostResumed || hostActivity.isFinishing || hostActivity.isDestroyed) return
        // REORDER_TO_FRONT brings the existing host instance forward instead of creating a new
        // one, and SINGLE_TOP avoids a second copy when it is already on top.
        hostActivity.startActivity(
            Intent(hostActivity, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP,
            ),
        )
    }

    fun dispose() {
        handler.removeCallbacks(ticker)
        removeOverlay()
        hostActivity.application.unregisterActivityLifecycleCallbacks(this)
    }

    private fun updateText() {
        overlayView?.text = when (phase) {
            "credited" -> "+$coins 金币已到账"
            "verifying" -> "观看完成 · 奖励核验中"
            else -> "完整观看 · 核验后到账"
        }
    }

    private fun attachOverlay(activity: Activity) {
        // Shows nothing while hidden, and never labels the host itself or an activity that is
        // finishing.
        if (phase == "hidden" || activity == hostActivity || activity.isFinishing) return
        // Only activities in the host's task are covered, so screens in other tasks are left
        // alone.
        if (activity.taskId != hostActivity.taskId) return
        val adHostPrefixes = listOf(
            "com.anythink.",
            "com.belrenor.",
            "com.flame.",
            "com.sigmob.",
            "com.kwad.",
            "com.qq.e.",
            "com.bytedance.",
            "com.baidu.mobads.",
        )
        // The activity's class name must start with one of the listed package prefixes; every
        // other activity gets no label.
        if (adHostPrefixes.none { activity.javaClass.name.startsWith(it) }) return
        // Drops any label still on a previous activity, so only one label exists.
        removeOverlay()
        shownActivity = activity
        val group = activity.window.decorView as? ViewGroup ?: return
        val tv = TextView(activity).also { overlayView = it }.apply {
            setTextColor(Color.WHITE)
            textSize = 11f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            gravity = Gravity.CENTER

            // Sizes are given in dp and scaled by density; at density 3.0, for example, the 12 dp
            // horizontal padding becomes 36 px.
            val dp = activity.resources.displayMetrics.density
            fun Int.scale(): Int = (this * dp).toInt()
            setPadding(12.scale(), 8.scale(), 12.scale(), 8.scale())

            background = GradientDrawable().apply {
                setColor(Color.argb(225, 39, 43, 68))
                cornerRadius = 18.scale().toFloat()
                setStroke(1.scale(), Color.argb(45, 255, 255, 255))
            }
            elevation = 4.scale().toFloat()
            isClickable = false
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }

        fun ViewGroup.MarginLayoutParams.setOverlayMargins() {
            val dp = activity.resources.displayMetrics.density
            fun Int.s() = (this * dp).toInt()
            setMargins(12.s(), 12.s(), 12.s(), 12.s())
        }

        // The label is pinned to the vertical centre of the end edge of the decor view, with 12 dp
        // margins on every side.
        group.addView(
            tv,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL or Gravity.END,
            ).apply { setOverlayMargins() },
        )
        // Fills in the text at once instead of waiting up to a second for the next tick.
        updateText()
    }

    private fun removeOverlay() {
        (overlayView?.parent as? ViewGroup)?.removeView(overlayView)
        // Clearing both fields lets attachOverlay and the lifecycle checks treat the label as
        // gone.
        overlayView = null
        shownActivity = null
    }

    override fun onActivityResumed(activity: Activity) {
        if (activity == hostActivity) hostResumed = true
        if (phase != "hidden") attachOverlay(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        if (activity == hostActivity) hostResumed = false
        // The label lives in the ad activity's decor view, so it is removed whenever that activity
        // leaves the foreground and rebuilt on its next resume.
        if (shownActivity == activity) removeOverlay()
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (shownActivity == activity) removeOverlay()
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) = Unit

    /**
     * Companion state is shared by all instances, so a provider attached through one overlay is
     * not attached again through another.
     */
    companion object ProviderInitializer {
        private val initializedProviders: MutableSet<String> = mutableSetOf()
        private val providers = mutableListOf<ContentProvider>()

        private fun initProviders(application: Application) {
            val clzNames = listOf(
                "com.anythink.core.api.ATInitializationProvider",
                "com.fl.saas.adx.util.FLInitProvider",
                "com.meishu.sdk.core.service.MsLifeCycleContent",
                "com.belrenor.sdk.api.SDMInitializationProvider",
            )
            clzNames.forEach {
                if (!initializedProviders.contains(it)) {
                    // MATCH_DISABLED_COMPONENTS lets the lookup find the provider entry even when
                    // it is disabled in the manifest; a missing entry throws, and "prepareSdk"
                    // reports that as an error.
                    val info = application.packageManager.getProviderInfo(
                        ComponentName(
                            application,
                            it
                        ), PackageManager.MATCH_DISABLED_COMPONENTS
                    )
                    // Created by reflection through its no-argument constructor; attachInfo then
                    // binds it to the application and its manifest entry and runs its onCreate.
                    val provider = Class.forName(it).getDeclaredConstructor().newInstance() as
                            ContentProvider
                    provider.attachInfo(application, info)
                    providers.add(provider)
                    // A class is marked only after attaching succeeds, so one that failed is tried
                    // again on the next call.
                    initializedProviders.add(it)
                }
            }
        }
    }
}
