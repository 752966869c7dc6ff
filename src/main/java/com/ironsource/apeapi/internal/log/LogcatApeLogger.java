/*
 * Writes each listener callback to logcat under the tag IS_APE_V1 at a fixed priority, mirroring
 * the mapping in APELogManager.dispatch, so a DEBUG message dispatched as onSuccess comes back out
 * as Log.d.
 */
package com.ironsource.apeapi.internal.log;

import android.util.Log;

import com.ironsource.apeapi.api.ApiEventListener;

public class LogcatApeLogger implements ApiEventListener{

    @Override
    public void onError(String report) {
        Log.v("IS_APE_V1", report);
    }

    @Override
    public void onSuccess(String report) {
        Log.d("IS_APE_V1", report);
    }

    @Override
    public void onCancel(String report) {
        Log.i("IS_APE_V1", report);
    }

    @Override
    public void onProgress(String report) {
        Log.w("IS_APE_V1", report);
    }

    @Override
    public void onComplete(String report) {
        Log.e("IS_APE_V1", report);
    }
}
