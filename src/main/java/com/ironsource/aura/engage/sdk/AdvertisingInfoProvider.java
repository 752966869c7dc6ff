/*
 * Gets advertising info from PushConfig first and falls back to ServiceAdvertisingInfoProvider
 * only when that result is invalid, logging which source was used.
 */
package com.ironsource.aura.engage.sdk;

import android.content.Context;
import android.text.TextUtils;

class AdvertisingInfoProvider {
    private static boolean isValid(NameFlagKey advertisingInfo) {
        // A result counts only if it is non-null with a non-empty name; its other fields are not
        // checked.
        return advertisingInfo != null && !TextUtils.isEmpty(advertisingInfo.name);
    }

    /**
     * Get the advertising info, trying the reflection provider first and the service provider second.
     */
    static NameFlagKey getAdvertisingInfo(Context context) {
        NameFlagKey ret = new PushConfig(context).getAdvertisingInfo();
        if (!isValid(ret)) {
            ret = new ServiceAdvertisingInfoProvider(context).getAdvertisingInfo();
            if (!isValid(ret)) {
                EngageLog.warning("AdvertisingInfo not present");
            } else {
                EngageLog.debug("Using AdvertisingInfo from Service Provider");
            }
        } else {
            EngageLog.debug("Using AdvertisingInfo from Reflection Provider");
        }

        // When both sources fail, this still returns the invalid result, which may be null, so
        // callers must check it.
        return ret;
    }
}
