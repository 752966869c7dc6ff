package com.ironsource.aura.engage.sdk;

import android.content.Context;

import com.ironsource.aura.sdk.feature.cd.AdvertisingInfo;

/**
 * Service provider of the advertising info: the offers SDK's, which binds to the Play Services
 * advertising id service and reads the id and its limit-ad-tracking flag over its binder.
 * Blocking; not for the main thread.
 */
class ServiceAdvertisingInfoProvider {

    private final com.ironsource.aura.sdk.feature.cd.ServiceAdvertisingInfoProvider provider;

    ServiceAdvertisingInfoProvider(Context context) {
        provider = new com.ironsource.aura.sdk.feature.cd.ServiceAdvertisingInfoProvider(context);
    }

    /**
     * Null when the provider has no advertising info.
     */
    NameFlagKey getAdvertisingInfo() {
        AdvertisingInfo info = provider.getAdvertisingInfo();
        return info == null ? null : new NameFlagKey(info.advertisingId, info.limitedTrackingEnabled);
    }
}
