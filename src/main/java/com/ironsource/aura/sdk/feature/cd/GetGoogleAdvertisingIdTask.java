/*
 * Runs the advertising-ID lookup off the main thread as an AsyncTask and hands the result, or null
 * when the lookup throws, to onPostExecute, which callers override.
 */
package com.ironsource.aura.sdk.feature.cd;

import android.content.Context;
import android.os.AsyncTask;

import com.ironsource.aura.sdk.log.ALog;

public class GetGoogleAdvertisingIdTask extends AsyncTask<Void, Void, AdvertisingInfo> {

    private Context context;

    public GetGoogleAdvertisingIdTask(Context context) {
        this.context = context;
    }

    @Override
    protected AdvertisingInfo doInBackground(Void... params) {
        // Stays null if fetchAdvertisingInfo throws, so onPostExecute must handle null.
        AdvertisingInfo advertisingInfo = null;
        try {
            long time = System.nanoTime();
            advertisingInfo = AdvertisingInfoResolver.fetchAdvertisingInfo(context);
            // Elapsed time is measured from the nanoTime taken before the fetch.
            ALog.INSTANCE.logPerformance("Got Google advertising id: " + advertisingInfo.advertisingId, time);
        } catch (Exception e) {
            ALog.INSTANCE.e("Failed to get Google advertising id: " + e.toString(), ALog.Scope.DEV);
            e.printStackTrace();
        }
        return advertisingInfo;
    }
}
