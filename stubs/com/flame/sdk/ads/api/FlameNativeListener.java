// Stand-in for the Flame ad SDK's native ad listener (not served by any registry).
package com.flame.sdk.ads.api;

public interface FlameNativeListener {
    void onAdLoaded();

    void onAdLoadFailed(String code, String msg);

    void onAdShow();

    void onAdShowFailed(String code, String msg);

    void onAdClicked();

    void onAdClosed();
}
