package com.ironsource.appcloud.analytics;

/**
 * A logger for the library's messages, one method per level.
 * @see AppCloudAnalytics#setLogger(IAppCloudAnalyticsLogger)
 */
public interface IAppCloudAnalyticsLogger {

    void v(String message);

    void d(String message);

    void i(String message);

    void w(String message);

    void e(String message);
}
