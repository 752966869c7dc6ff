/*
 * Default USER-scope sink for ALog. It forwards each level unchanged to the matching
 * android.util.Log call under ALog.TAG and does no filtering of its own.
 */
package com.ironsource.aura.sdk.log;

import android.util.Log;

public class DefaultClientLogger implements IAuraLogger{

    @Override
    public void v(String msg) {
        Log.v(ALog.TAG, msg);
    }

    @Override
    public void d(String msg) {
        Log.d(ALog.TAG, msg);
    }

    @Override
    public void i(String msg) {
        Log.i(ALog.TAG, msg);
    }

    @Override
    public void w(String msg) {
        Log.w(ALog.TAG, msg);
    }

    @Override
    public void e(String msg) {
        Log.e(ALog.TAG, msg);
    }
}
