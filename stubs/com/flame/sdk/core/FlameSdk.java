// Stand-in for the Flame ad SDK's entry point (not served by any registry). Its init provider
// initializes it; until then it loads no ads.
package com.flame.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;
import com.flame.sdk.ads.api.FlameNativeAd;
import com.flame.sdk.ads.api.FlameNativeListener;

public final class FlameSdk {
    private static volatile boolean initialized;

    private FlameSdk() {
    }

    public static void init(Context context) {
        initialized = context != null;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static FrameLayout createNativeView(Context context) {
        return new FrameLayout(context);
    }

    public static FlameNativeAd createNativeAd(Activity activity, String placementId, FlameNativeListener listener) {
        return new FlameNativeAd(activity, placementId, listener);
    }
}
