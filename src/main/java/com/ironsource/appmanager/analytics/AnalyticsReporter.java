/*
 * Defines one analytics backend that takes errors, conversions, user, UI, technical, self-update
 * and funnel events, screen views, and user or session attributes. AppCloudReporter,
 * EngageReporter and GoogleAnalyticsReporter implement it, and each may leave methods empty.
 */
package com.ironsource.appmanager.analytics;

import android.util.SparseArray;

public interface AnalyticsReporter {
    /**
     * Bitmask of the custom dimensions this reporter takes; the shown implementations return 8191,
     * 2052 or a value passed to the constructor.
     */
    public int getDimensionMask();

    public void setUserDimension(int index, String value);
    public void setSessionDimension(int index, String value);

    public void reportError(AnalyticsTracker.ErrorInfo errorInfo);
    public void reportConversion(String event, String product, String category, String type, String position,
                                 boolean isIneligibleToInstall, SparseArray<String> extras);
    void reportUserEvent(String action, String label);

    void reportSelfUpdateEvent(String event, String product, SparseArray<String> extras);

    void reportUiEvent(String action, String label);

    void reportTechnicalEvent(String action, String label);

    public void sendScreenView(String screenName, SparseArray<String> params);

    void reportFunnelEvent(AnalyticsTracker.FunnelStep funnelStep);

    public void setUserInfo(String brand, String customer, String environment);

    public void setTestId(String testId);

    public void setAbTest(String testId, String group);

    public void setSource(String source);

}
