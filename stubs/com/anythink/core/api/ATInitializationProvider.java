// Stand-in for an ad SDK's init provider (com.anythink.core.api.ATInitializationProvider, not served by any registry): it
// starts nothing.
package com.anythink.core.api;

public class ATInitializationProvider extends adsdk.InitProviderStandIn {
}
