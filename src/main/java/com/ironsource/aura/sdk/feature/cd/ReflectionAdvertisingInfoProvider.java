package com.ironsource.aura.sdk.feature.cd;

import android.content.Context;

import com.ironsource.aura.sdk.log.ALog;

import java.lang.reflect.Method;

/**
 * Asks the Play services ads client library, when the host app bundles it, for the advertising id
 * and its limit-ad-tracking flag, by reflection. Blocking; not for the main thread.
 */
public class ReflectionAdvertisingInfoProvider {

    private final Context context;

    public ReflectionAdvertisingInfoProvider(Context context) {
        this.context = context;
    }

    /**
     * Null when the library is absent or the call fails.
     */
    public AdvertisingInfo getAdvertisingInfo() {
        try {
            Class<?> clientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method getInfo = clientClass.getMethod("getAdvertisingIdInfo", Context.class);
            Object info = getInfo.invoke(null, context);
            if (info == null) {
                return null;
            }
            String id = (String) info.getClass().getMethod("getId").invoke(info);
            boolean limited = (Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
            return new AdvertisingInfo(id, limited);
        } catch (Exception e) {
            ALog.INSTANCE.d("Reflection advertising info provider failed: " + e);
            return null;
        }
    }
}
