/*
 * Forwards a small subset of analytics to the AuraEngage SDK and leaves every other
 * AnalyticsReporter method empty. Install-success, uninstall and launch conversions become Engage
 * events tagged with the product. The "oobe - start" funnel step switches Engage to full data
 * collection when the feed flag allows it, and records that choice in Prefs.
 */
package com.ironsource.appmanager.analytics;

import android.util.SparseArray;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.appmanager.utils.Prefs;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.oobe.OobeSettings;
import com.ironsource.aura.engage.sdk.AuraEngage;
import com.ironsource.aura.engage.sdk.DataCollectionPolicy;
import com.ironsource.aura.engage.sdk.ReportEvent;

import java.util.HashMap;
import java.util.Map;

public class EngageReporter implements AnalyticsReporter {

    /**
     * Event names sent to Engage; reportConversion maps incoming conversion names onto them.
     */
    public static String APP_INSTALLED_EVENT = "oobe - app_installed";
    public static String APP_UNINSTALLED_EVENT = "oobe - app_uninstalled";
    public static String APP_LAUNCHED_EVENT = "oobe - app_launched";

    @Override
    public int getDimensionMask() {
        // 2052 is 2048 + 4, so only bits 2 and 11 are set.
        return 2052;
    }

    @Override
    public void setUserDimension(int index, String value) {

    }

    @Override
    public void setSessionDimension(int index, String value) {

    }

    @Override
    public void reportError(AnalyticsTracker.ErrorInfo errorInfo) {

    }

    @Override
    public void reportConversion(String event, String product, String category, String type, String position,
                                 boolean isIneligibleToInstall, SparseArray<String> extras) {
        // Any other event name is ignored. The event must not be null, because a switch on a null
        // String throws NullPointerException.
        switch (event) {
            case "install - success":
                AuraEngage.getInstance().reportEvent(new ReportEvent(APP_INSTALLED_EVENT, product));
                break;
            case "uninstall":
                AuraEngage.getInstance().reportEvent(new ReportEvent(APP_UNINSTALLED_EVENT, product));
                break;
            case "launch":
                AuraEngage.getInstance().reportEvent(new ReportEvent(APP_LAUNCHED_EVENT, product));
                break;
        }

    }

    @Override
    public void reportUserEvent(String action, String label) {

    }

    @Override
    public void reportSelfUpdateEvent(String event, String product, SparseArray<String> extras) {

    }

    @Override
    public void reportUiEvent(String action, String label) {

    }

    @Override
    public void reportTechnicalEvent(String action, String label) {

    }

    @Override
    public void sendScreenView(String screenName, SparseArray<String> params) {

    }

    @Override
    public void reportFunnelEvent(AnalyticsTracker.FunnelStep funnelStep) {
        // just in OOBE we have full data collection mode
        if (funnelStep.getStep().equals("oobe - start")) {
            // getStep() must be non-null for the comparison above. The feed flag decides whether
            // full mode is turned on; when it is off, nothing changes apart from a debug log.
            if (APEAPIManager.INSTANCE.getFeeds().isEnabled(OobeSettings.ConfigKeys.ENGAGE_ENABLED)) {
                Logger.debug("Enabling Engage full data collection mode");
                AuraEngage.getInstance().setDataCollectionMode(DataCollectionPolicy.DataCollectionMode.FULL);
                // The mode and the Prefs flag are set before the enrichment call, so both stay in
                // place even if that call throws.
                Prefs.getInstance().putBoolean("com.ironsource.PREF_IS_ENGAGE_DATA_COLLECTION_MODE_FULL", true);
                try {
                    // An IllegalStateException from sendDataEnrichment is caught and logged, so it
                    // does not escape the funnel report; other exception types are not caught
                    // here.
                    Map<String, Object> dataEnrichmentMap = new HashMap<>();
                    dataEnrichmentMap.put("pp_version", "1");
                    dataEnrichmentMap.put("offer_communication_state", AuraEngage.OptInStatus.ENABLED.getValue());
                    AuraEngage.getInstance().sendDataEnrichment(dataEnrichmentMap);
                } catch (IllegalStateException e) {
                    Logger.error("Failed set accepted privacy policy version for Engage: " + e.toString());
                    Logger.logException(e);
                }
            } else {
                Logger.debug("Engage full data collection mode is locally disabled");
            }
        }
    }

    @Override
    public void setUserInfo(String brand, String customer, String environment) {
    }

    @Override
    public void setTestId(String testId) {

    }

    @Override
    public void setAbTest(String testId, String group) {

    }

    @Override
    public void setSource(String source) {

    }
}
