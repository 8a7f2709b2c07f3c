// Stand-in for the Flame ad SDK's native ad (not served by any registry). No ad server is
// rebuilt: a load completes after a short delay on the main looper, and show puts a plain
// placeholder in the container: a label that reports a click, and a close button.
package com.flame.sdk.ads.api;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class FlameNativeAd {
    static final long LOAD_DELAY_MS = 200L;

    private final Context context;
    private final String placementId;
    private final FlameNativeListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FrameLayout shownIn;
    private FrameLayout placeholder;
    private boolean loading;
    private boolean ready;
    private boolean destroyed;

    public FlameNativeAd(Context context, String placementId, FlameNativeListener listener) {
        this.context = context;
        this.placementId = placementId;
        this.listener = listener;
    }

    public void load(int width, int height) {
        if (destroyed || loading) return;
        loading = true;
        handler.postDelayed(() -> {
            if (destroyed) return;
            loading = false;
            if (width <= 0 || height <= 0) {
                listener.onAdLoadFailed("invalid_size", "Ad size must be positive");
                return;
            }
            ready = true;
            listener.onAdLoaded();
        }, LOAD_DELAY_MS);
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isReady() {
        return ready && !destroyed;
    }

    public void show(FrameLayout container) {
        if (!isReady()) {
            listener.onAdShowFailed("not_ready", "Ad is not loaded");
            return;
        }
        ready = false;
        placeholder = new FrameLayout(context);
        placeholder.setBackgroundColor(Color.rgb(230, 236, 245));
        TextView label = new TextView(context);
        label.setText("Ad · " + placementId);
        label.setTextColor(Color.rgb(20, 30, 50));
        label.setGravity(Gravity.CENTER);
        label.setOnClickListener(view -> listener.onAdClicked());
        placeholder.addView(label, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        TextView close = new TextView(context);
        close.setText("Close");
        close.setTextColor(Color.WHITE);
        close.setBackgroundColor(Color.rgb(60, 60, 60));
        close.setOnClickListener(view -> {
            remove();
            listener.onAdClosed();
        });
        placeholder.addView(close, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END));
        container.addView(placeholder);
        shownIn = container;
        listener.onAdShow();
    }

    /** Takes the shown ad out of its container. */
    public void remove() {
        if (shownIn != null) shownIn.removeView(placeholder);
        shownIn = null;
        placeholder = null;
    }

    public void destroy() {
        remove();
        destroyed = true;
        loading = false;
        ready = false;
        handler.removeCallbacksAndMessages(null);
    }
}
