// Stand-in for the Flame ad SDK's init provider (not served by any registry): attaching it
// initializes the Flame SDK stand-in.
package com.fl.saas.adx.util;

import com.flame.sdk.core.FlameSdk;

public class FLInitProvider extends adsdk.InitProviderStandIn {
    @Override
    public boolean onCreate() {
        FlameSdk.init(getContext());
        return true;
    }
}
