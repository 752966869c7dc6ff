/*
 * Forwards each level of the logger interface to the matching Android Log call under one fixed
 * tag, so all library messages can be filtered by that tag in Logcat.
 */
package com.ironsource.appcloud.analytics;

import android.util.Log;

/**
 * Internal logger that prints to the Logcat.
 */
class LogcatLogger implements IAppCloudAnalyticsLogger {

    @Override
    public void v(String message) {
        Log.v("ACA_V1", message);
    }

    @Override
    public void d(String message) {
        Log.d("ACA_V1", message);
    }

    @Override
    public void i(String message) {
        Log.i("ACA_V1", message);
    }

    @Override
    public void w(String message) {
        Log.w("ACA_V1", message);
    }

    @Override
    public void e(String message) {
        Log.e("ACA_V1", message);
    }

}
