/*
 * Connects a Flutter method channel and event channel to the Flame native ad SDK, keeping one
 * AdInstance per instance id. A load call checks its arguments, converts the requested size from
 * dp to pixels, replaces any existing instance, creates its container view and SDK ad, then
 * requestLoad starts the SDK load or polls every 500 ms until the ad is ready, fails or 30 s pass.
 * pendingLoads and loadedAds are keyed by placement, so at most one instance per placement starts
 * a load and one holds the ready ad, while the others keep polling. SDK callbacks and polls first
 * check that their instance is still the one mapped to the id, and results reach Dart as maps on
 * the event sink.
 */
package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.FrameLayout;

import com.flame.sdk.ads.api.FlameNativeAd;
import com.flame.sdk.ads.api.FlameNativeListener;
import com.flame.sdk.core.FlameSdk;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class FlameNativeAdBridge implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    private static final String TAG = "FlameNativeDrawAdBridge";
    /**
     * Used by instanceIdOf for calls whose instanceId is missing or empty, so all such calls share
     * one instance slot.
     */
    private static final String DEFAULT_INSTANCE_ID = "__legacy__";
    /**
     * A load polls the SDK every 500 ms and gives up with native_load_timeout once 30 000 ms have
     * passed since loadStartedAt.
     */
    private static final long LOAD_POLL_TIMEOUT_MS = 30_000L;
    private static final long LOAD_POLL_INTERVAL_MS = 500L;

    /**
     * loadAd reports no_activity while this is null; it also supplies screen density, the ad's
     * activity and the context for container views.
     */
    public Activity activity;
    /**
     * Set by onListen and cleared by onCancel; while null, sendEvent drops events with a warning
     * log.
     */
    public EventChannel.EventSink eventSink;
    /**
     * Optional; told when a container view is created for an id and when an id's view is removed.
     */
    public AdViewCallbacks listener;
    // Keyed by instance id.
    public final Map<String, AdInstance> instances = new HashMap<>();
    // Keyed by placement id: the instance whose SDK load is in flight.
    public final Map<String, AdInstance> pendingLoads = new HashMap<>();
    // Keyed by placement id: the instance currently holding the loaded ad.
    public final Map<String, AdInstance> loadedAds = new HashMap<>();
    /**
     * Main-thread handler that runs the delayed readiness polls.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());


    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setListener(AdViewCallbacks listener) {
        this.listener = listener;
    }


    @Override
    public void onListen(Object args, EventChannel.EventSink events) {
        this.eventSink = events;
    }

    @Override
    public void onCancel(Object args) {
        this.eventSink = null;
    }


    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Every method resolves its instance id first; unknown method names get notImplemented.
        String instanceId = instanceIdOf(call);
        switch (call.method) {
            case "load":
                loadAd(instanceId, call, result);
                break;
            case "show":
                showAd(instanceId, result);
                break;
            case "isReady": {
                AdInstance inst = instances.get(instanceId);
                // Reports the bridge's loaded flag, set by markLoaded, not the SDK's own ready
                // state.
                result.success(inst != null && inst.loaded);
                break;
            }
            case "isLoading": {
                AdInstance inst = instances.get(instanceId);
                // Asks the SDK ad directly rather than through the isLoading helper.
                result.success(inst != null && inst.ad != null && inst.ad.isLoading());
                break;
            }
            case "destroy":
                // destroy drops the map entry and destroys the SDK ad; remove keeps both, detaches
                // the view and calls the SDK's remove.
                destroyAd(instanceId);
                result.success(null);
                break;
            case "remove":
                removeAd(instanceId);
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }


    public final void loadAd(String instanceId, MethodCall call, MethodChannel.Result result) {
        String placementId = call.argument("placementId");
        Integer adViewWidth = call.argument("adViewWidth");
        Integer adViewHeight = call.argument("adViewHeight");

        // Bad arguments and a missing activity come back as channel errors, while an uninitialized
        // SDK comes back as an onAdLoadFailed event with a successful result.
        if (placementId == null || placementId.isEmpty()) {
            result.error("invalid_args", "placementId required", null);
            return;
        }
        // A missing width or height becomes 0 and so fails the positive-size check.
        int requestedWidth = adViewWidth != null ? adViewWidth : 0;
        int requestedHeight = adViewHeight != null ? adViewHeight : 0;
        if (requestedWidth <= 0 || requestedHeight <= 0) {
            result.error("invalid_args", "adViewWidth and adViewHeight must be greater than 0", null);
            return;
        }
        if (activity == null) {
            result.error("no_activity", "Activity unavailable", null);
            return;
        }
        if (!FlameSdk.isInitialized()) {
            sendErrorEvent(instanceId, "onAdLoadFailed", "sdk_not_initialized", "SDK not initialized");
            result.success(null);
            return;
        }

        float density = activity.getResources().getDisplayMetrics().density;
        // Sizes arrive in dp: e.g. 300 x 250 at density 2.75 becomes 825 x 688 px, since 687.5
        // rounds up.
        int widthPx = Math.round(requestedWidth * density);
        int heightPx = Math.round(requestedHeight * density);
        // Tearing down the previous instance for this id first means its late callbacks and polls
        // fail the identity checks below.
        destroyAd(instanceId);

        AdInstance instance = new AdInstance();
        instance.placementId = placementId;
        instance.width = widthPx;
        instance.height = heightPx;
        // Start of the 30 s window that pollReady checks.
        instance.loadStartedAt = SystemClock.elapsedRealtime();
        // The container is created and handed to the listener at once, before the ad has loaded.
        instance.container = FlameSdk.createNativeView(activity.getApplicationContext());
        instances.put(instanceId, instance);
        if (listener != null) {
            listener.onAdViewCreated(instanceId, instance.container);
        }

        // Each callback captures this instance and ignores events once the id maps to another
        // instance, e.g. after a reload with the same id.
        FlameNativeAd ad = FlameSdk.createNativeAd(activity, placementId, new FlameNativeListener() {
            @Override
            public void onAdLoaded() {
                AdInstance current = instances.get(instanceId);
                // An instance that is already closed, because a poll marked it loaded or it timed
                // out, ignores a late onAdLoaded.
                if (current != instance || current.closed) return;
                removePending(instance);
                markLoaded(instanceId, instance, "callback");
            }

            @Override
            public void onAdLoadFailed(String code, String msg) {
                AdInstance current = instances.get(instanceId);
                if (current != instance || current.closed) return;
                removePending(instance);
                // Closing ends this load: no more polls are scheduled and loaded stays false.
                current.closed = true;
                current.loaded = false;
                sendErrorEvent(instanceId, "onAdLoadFailed", code, msg);
            }

            @Override
            public void onAdShow() {
                if (instances.get(instanceId) == instance) sendEvent(instanceId, "onAdShow", null);
            }

            @Override
            public void onAdShowFailed(String code, String msg) {
                if (instances.get(instanceId) == instance) sendErrorEvent(instanceId, "onAdShowFailed", code, msg);
            }

            @Override
            public void onAdClicked() {
                if (instances.get(instanceId) == instance) sendEvent(instanceId, "onAdClicked", null);
            }

            @Override
            public void onAdClosed() {
                // Reposted to the main thread, where the identity check and removal then run.
                new Handler(Looper.getMainLooper()).post(() -> handleClosed(instanceId, instance));
            }

            // Removes the view and SDK ad state but leaves the map entry, then emits onAdClosed.
            public final void handleClosed(String id, AdInstance target) {
                if (instances.get(id) != target) return;
                removeAd(id);
                sendEvent(id, "onAdClosed", null);
            }
        });
        // The ad must be attached before requestLoad, which returns at once while instance.ad is
        // null.
        instance.ad = ad;
        requestLoad(instanceId, instance);
        // Success means the load was started; its outcome arrives only as events.
        result.success(null);
    }

    /**
     * Reuses an SDK ad that is already ready, starts a new SDK load, or just waits. It starts a
     * load only when no instance holds the placement's pending or loaded slot and the SDK is not
     * loading.
     */
    public final void requestLoad(String instanceId, AdInstance instance) {
        if (instances.get(instanceId) != instance || instance.closed || instance.ad == null) return;
        AdInstance loaded = loadedAds.get(instance.placementId);
        if (loaded == null && isReady(instance)) {
            markLoaded(instanceId, instance, "shared-cache");
            return;
        }
        AdInstance pending = pendingLoads.get(instance.placementId);
        if (loaded == null && pending == null && !isLoading(instance)) {
            pendingLoads.put(instance.placementId, instance);
            // If load throws, the pending slot is released and the instance closes with
            // native_load_exception, and no poll is scheduled.
            try {
                instance.ad.load(instance.width, instance.height);
            } catch (RuntimeException exception) {
                removePending(instance);
                instance.closed = true;
                sendErrorEvent(instanceId, "onAdLoadFailed", "native_load_exception", exception.toString());
                return;
            }
        } else {
            isLoading(instance);
        }
        // Both a fresh load and a wait end in a poll, which calls back into requestLoad until the
        // ad is ready, fails or times out.
        schedulePoll(instanceId, instance);
    }

    public final void markLoaded(String instanceId, AdInstance instance, String source) {
        if (instances.get(instanceId) != instance || instance.closed) return;
        AdInstance existingLoaded = loadedAds.get(instance.placementId);
        // Another instance already holds this placement's ready ad, so this one keeps polling
        // until showInView frees the slot.
        if (existingLoaded != null && existingLoaded != instance) {
            schedulePoll(instanceId, instance);
            return;
        }
        removePending(instance);
        loadedAds.put(instance.placementId, instance);
        // closed here means loading has finished, not that the ad is gone; it stops further polls
        // and makes later load callbacks return early.
        instance.closed = true;
        instance.loaded = true;
        sendEvent(instanceId, "onAdLoaded", null);
    }

    public final void schedulePoll(String instanceId, AdInstance instance) {
        // polling keeps one instance from stacking several delayed polls; closed instances are
        // never polled.
        if (instance.polling || instance.closed) return;
        instance.polling = true;
        handler.postDelayed(() -> pollReady(instance, instanceId), LOAD_POLL_INTERVAL_MS);
    }

    public final void pollReady(AdInstance instance, String instanceId) {
        // Cleared first so the requestLoad call in this run can schedule the next poll.
        instance.polling = false;
        if (instances.get(instanceId) != instance || instance.closed || instance.ad == null) return;
        AdInstance ready = loadedAds.get(instance.placementId);
        // The SDK's ready state counts only while no instance holds the placement's loaded slot.
        if (ready == null && isReady(instance)) {
            markLoaded(instanceId, instance, "status-poll");
            return;
        }
        // Measured from loadStartedAt, so at 500 ms spacing about the 60th poll reaches the limit
        // and fails instead of retrying.
        if (SystemClock.elapsedRealtime() - instance.loadStartedAt >= LOAD_POLL_TIMEOUT_MS) {
            removePending(instance);
            instance.closed = true;
            sendErrorEvent(instanceId, "onAdLoadFailed", "native_load_timeout",
                    "Native ad did not become ready within " + LOAD_POLL_TIMEOUT_MS + " ms");
            return;
        }
        // Retrying may start the SDK load now if the placement's pending slot has been freed.
        requestLoad(instanceId, instance);
    }

    public final boolean isLoading(AdInstance instance) {
        try {
            // If the SDK query throws, the error is logged and counted as not loading, so polling
            // goes on.
            return instance.ad != null && instance.ad.isLoading();
        } catch (RuntimeException exception) {
            Log.w(TAG, "Failed to query native loading state", exception);
            return false;
        }
    }

    public final boolean isReady(AdInstance instance) {
        try {
            // If the SDK query throws, the error counts as not ready and the poll continues until
            // the timeout.
            return instance.ad != null && instance.ad.isReady();
        } catch (RuntimeException exception) {
            Log.w(TAG, "Failed to query native ready state", exception);
            return false;
        }
    }

    public final void removePending(AdInstance instance) {
        // A slot is released only by its owner, so tearing down one instance never frees another
        // instance's pending load.
        if (pendingLoads.get(instance.placementId) == instance) {
            pendingLoads.remove(instance.placementId);
        }
    }

    public final void removeLoaded(AdInstance instance) {
        // Same ownership check as removePending, for the loaded slot.
        if (loadedAds.get(instance.placementId) == instance) {
            loadedAds.remove(instance.placementId);
        }
    }

    /**
     * Replies success once the show is queued, before it runs, and does not require the loaded
     * flag; a missing instance or ad is an error.
     */
    public final void showAd(String instanceId, MethodChannel.Result result) {
        AdInstance instance = instances.get(instanceId);
        if (instance == null || instance.ad == null) {
            result.error("no_ad_instance", "Ad instance is null", null);
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> showInView(instanceId, instance));
        result.success(null);
    }

    public final void showInView(String instanceId, AdInstance instance) {
        if (instances.get(instanceId) != instance) return;
        // A container cleared by removeAd is rebuilt here, so an ad that was removed can be shown
        // again.
        if (instance.container == null) {
            instance.container = FlameSdk.createNativeView(activity.getApplicationContext());
            if (listener != null) {
                listener.onAdViewCreated(instanceId, instance.container);
            }
        }
        instance.ad.show(instance.container);
        // Giving up the loaded slot after showing lets another instance of the placement mark
        // itself loaded.
        removeLoaded(instance);
        instance.loaded = false;
    }

    public final void destroyAd(String instanceId) {
        // The listener is notified even when no instance existed for the id.
        AdInstance instance = instances.remove(instanceId);
        if (listener != null) {
            listener.onAdViewRemoved(instanceId);
        }
        if (instance != null) {
            removePending(instance);
            removeLoaded(instance);
            instance.closed = true;
            instance.loaded = false;
            if (instance.container != null) {
                // Child views are cleared before the reference is dropped, then the SDK ad is
                // destroyed and cleared.
                instance.container.removeAllViews();
                instance.container = null;
            }
            if (instance.ad != null) {
                instance.ad.destroy();
                instance.ad = null;
            }
        }
    }
    /**
     * Unlike destroyAd, keeps the map entry and the ad object, calls the SDK's remove rather than
     * destroy, and notifies the listener only when an instance exists.
     */
    public final void removeAd(String instanceId) {
        AdInstance instance = instances.get(instanceId);
        if (instance != null) {
            removePending(instance);
            removeLoaded(instance);
            instance.closed = true;
            instance.loaded = false;
            if (instance.container != null) {
                instance.container.removeAllViews();
                instance.container = null;
            }
            if (instance.ad != null) {
                instance.ad.remove();
            }
            if (listener != null) {
                listener.onAdViewRemoved(instanceId);
            }
        }
    }

    public final void sendErrorEvent(String instanceId, String eventType, String code, String message) {
        Map<String, Object> data = new HashMap<>();
        // Error events carry code and msg keys next to type and instanceId.
        data.put("code", code);
        data.put("msg", message);
        sendEvent(instanceId, eventType, data);
    }

    public final void sendEvent(String instanceId, String eventType, Map<String, Object> data) {
        if (eventSink == null) {
            Log.w(TAG, "Dropped " + eventType + " for " + instanceId + ": no listener");
            return;
        }
        // Each event is a flat map; data keys are merged after type and instanceId and would
        // replace them if they shared a name.
        Map<String, Object> event = new HashMap<>();
        event.put("type", eventType);
        event.put("instanceId", instanceId);
        if (data != null) {
            event.putAll(data);
        }
        eventSink.success(event);
    }

    public final String instanceIdOf(MethodCall call) {
        String id = call.argument("instanceId");
        if (id == null || id.isEmpty()) {
            return DEFAULT_INSTANCE_ID;
        }
        return id;
    }

    /**
     * Mutable per-id state shared by the callbacks, polls and channel methods; width and height
     * are in pixels.
     */
    public static class AdInstance {
        public String placementId;
        public int width;
        public int height;
        public long loadStartedAt;
        public FlameNativeAd ad;
        public FrameLayout container;
        /**
         * True while a delayed pollReady is queued for this instance.
         */
        public boolean polling;
        // Set once loading has finished, failed or the instance was torn down.
        public boolean closed;
        /**
         * True from markLoaded until a show or teardown; isReady returns it.
         */
        public boolean loaded;
    }
}
