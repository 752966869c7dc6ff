package com.ironsource.apeapi.internal.identity;

import android.content.Context;
import android.os.Looper;

import com.ironsource.aura.sdk.feature.cd.AdvertisingInfo;
import com.ironsource.aura.sdk.feature.cd.ServiceAdvertisingInfoProvider;

import java.io.IOException;

/**
 * Reads the advertising id and the limit-ad-tracking flag from the device's advertising id service
 * through the offers SDK's provider. Throws when no such service is installed or it does not
 * answer; callers then go on without an id.
 */
public class AdIdProvider {

    public static class AdIdInfo {
        private final String gaid;
        private final boolean late;

        AdIdInfo(String gaid, boolean late) {
            this.gaid = gaid;
            this.late = late;
        }

        public String getGaid() {
            return gaid;
        }

        /**
         * Whether the user limited ad tracking.
         */
        public boolean getLate() {
            return late;
        }
    }

    /**
     * Blocks until the service answers (at most 10 s), so it must not run on the main thread.
     */
    public static AdIdInfo getAdIdInfo(Context context) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("cannot be called from the main thread");
        }
        AdvertisingInfo info = new ServiceAdvertisingInfoProvider(context).getAdvertisingInfo();
        if (info == null) {
            throw new IOException("no advertising id from the advertising id service");
        }
        return new AdIdInfo(info.advertisingId, info.limitedTrackingEnabled);
    }
}
