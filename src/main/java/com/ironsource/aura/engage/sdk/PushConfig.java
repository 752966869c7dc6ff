package com.ironsource.aura.engage.sdk;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Reflection provider of the advertising info: asks the Play Services ads client library, when the
 * host app bundles it, for the advertising id and its limit-ad-tracking flag. Blocking; not for
 * the main thread.
 */
class PushConfig {

    private final Context context;

    PushConfig(Context context) {
        this.context = context;
    }

    /**
     * Null when the library is absent or the call fails.
     */
    NameFlagKey getAdvertisingInfo() {
        try {
            Class<?> clientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method getInfo = clientClass.getMethod("getAdvertisingIdInfo", Context.class);
            Object info = getInfo.invoke(null, context);
            if (info == null) {
                return null;
            }
            String id = (String) info.getClass().getMethod("getId").invoke(info);
            boolean limited = (Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
            return new NameFlagKey(id, limited);
        } catch (Exception e) {
            EngageLog.debug("Reflection provider failed: " + e);
            return null;
        }
    }
}
