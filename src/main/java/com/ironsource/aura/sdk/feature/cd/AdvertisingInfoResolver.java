/*
 * Obtains advertising info from ReflectionAdvertisingInfoProvider first and falls back to
 * ServiceAdvertisingInfoProvider only when that result is null or has an empty ID, logging which
 * source was used.
 */
package com.ironsource.aura.sdk.feature.cd;

import android.content.Context;
import android.text.TextUtils;

import com.ironsource.aura.sdk.log.ALog;

/**
 * Class that tries to fetch the google play advertising id in two different ways
 */
class AdvertisingInfoResolver {

    /**
     * The tracking flag is not checked; only the object and its ID count.
     */
    private static boolean isAdvertisingInfoValid(AdvertisingInfo adInfo) {
        return adInfo != null && !TextUtils.isEmpty(adInfo.advertisingId);
    }

    static AdvertisingInfo fetchAdvertisingInfo(Context context) {
        AdvertisingInfo adInfo = new ReflectionAdvertisingInfoProvider(context).getAdvertisingInfo();
        if (!isAdvertisingInfoValid(adInfo)) {
            adInfo = new ServiceAdvertisingInfoProvider(context).getAdvertisingInfo();
            if (!isAdvertisingInfoValid(adInfo)) {
                ALog.INSTANCE.w("AdvertisingInfo not present");
            } else {
                ALog.INSTANCE.d("Using AdvertisingInfo from Service Provider");
            }
        } else {
            ALog.INSTANCE.d("Using AdvertisingInfo from Reflection Provider");
        }
        // When both attempts fail, the second result is returned as is, which may be null or carry
        // an empty ID, so callers must check it.
        return adInfo;
    }
}
