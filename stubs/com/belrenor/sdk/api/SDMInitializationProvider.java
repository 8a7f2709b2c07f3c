// Stand-in for an ad SDK's init provider (com.belrenor.sdk.api.SDMInitializationProvider, not served by any registry): it
// starts nothing.
package com.belrenor.sdk.api;

public class SDMInitializationProvider extends adsdk.InitProviderStandIn {
}
