// Stand-in for an ad SDK's init provider (com.meishu.sdk.core.service.MsLifeCycleContent, not served by any registry): it
// starts nothing.
package com.meishu.sdk.core.service;

public class MsLifeCycleContent extends adsdk.InitProviderStandIn {
}
