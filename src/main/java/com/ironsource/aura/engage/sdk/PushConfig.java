package com.ironsource.aura.engage.sdk;

import android.content.Context;

import com.ironsource.aura.sdk.feature.cd.AdvertisingInfo;

/**
 * Reflection provider of the advertising info: the offers SDK's, which asks the Play Services ads client
 * library, when the host app bundles it, for the advertising id and its limit-ad-tracking flag.
 * Blocking; not for the main thread.
 */
class PushConfig {

    private final com.ironsource.aura.sdk.feature.cd.ReflectionAdvertisingInfoProvider provider;

    PushConfig(Context context) {
        provider = new com.ironsource.aura.sdk.feature.cd.ReflectionAdvertisingInfoProvider(context);
    }

    /**
     * Null when the provider has no advertising info.
     */
    NameFlagKey getAdvertisingInfo() {
        AdvertisingInfo info = provider.getAdvertisingInfo();
        return info == null ? null : new NameFlagKey(info.advertisingId, info.limitedTrackingEnabled);
    }
}
