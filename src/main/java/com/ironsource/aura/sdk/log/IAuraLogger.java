package com.ironsource.aura.sdk.log;

/**
 * Receives the SDK's USER-scope log lines; see Aura.setLogger.
 */
public interface IAuraLogger {

    void v(String msg);

    void d(String msg);

    void i(String msg);

    void w(String msg);

    void e(String msg);
}
