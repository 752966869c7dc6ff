package com.ironsource.aura.engage.sdk;

import android.util.Log;

/**
 * Internal logger that prints to the Logcat.
 */
class LogcatLogger implements AuraEngageLogger {

    @Override
    public void v(String message) {
        // Every level uses the same tag, so a single logcat filter shows all SDK output.
        Log.v("AURA_ENGAGE", message);
    }

    @Override
    public void d(String message) {
        Log.d("AURA_ENGAGE", message);
    }

    @Override
    public void i(String message) {
        Log.i("AURA_ENGAGE", message);
    }

    @Override
    public void w(String message) {
        Log.w("AURA_ENGAGE", message);
    }

    @Override
    public void e(String message) {
        Log.e("AURA_ENGAGE", message);
    }

}
