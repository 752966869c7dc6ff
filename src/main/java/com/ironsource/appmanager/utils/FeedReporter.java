package com.ironsource.appmanager.utils;

import android.text.TextUtils;
import android.util.SparseArray;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.apeapi.model.App;
import com.ironsource.apeapi.model.AppEntry;
import com.ironsource.apeapi.model.AppStoreInfo;
import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.analytics.AnalyticsTracker.ErrorInfo;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.oobe.OobeSettings;

import java.util.List;

/**
 * A utility class to handle all analytics reporting concerning feeds
 *
 */
public class FeedReporter {

    /**
     * Reports all of the dropped apps from a feed.
     *
     * @param droppedAppEntries The list of dropped app entries
     * @param feedId            The ID of the feed from which the apps were dropped
     */
    public static void reportDroppedApps(List<AppEntry> droppedAppEntries, String feedId) {
        // Extras are added to every dropped app even when reporting is disabled.
        for (AppEntry appEntry: droppedAppEntries) {
            App app = appEntry.getApp();
            populateAppData(app);
        }

        Boolean reportAppDropped = APEAPIManager.INSTANCE.getFeeds().getBoolean(OobeSettings.ConfigKeys.REPORT_APP_DROPPED_FROM_FEED_ENABLED);
        if (!reportAppDropped) {
            Logger.debug("isReportAppDroppedFromFeedEnabled: " + reportAppDropped);
            return;
        }

        for (AppEntry droppedAppEntry : droppedAppEntries) {
            App app = droppedAppEntry.getApp();

            final SparseArray<String> argMap = app.getExtras();
            // The entry's token is added under key 15 only for this report.
            argMap.put(15, droppedAppEntry.getToken());
            AnalyticsTracker.getInstance().reportConversion(
                    "app dropped from feed",
                    app.getProductId(),
                    feedId,
                    app.getAssetType(),
                    app.getSource(),
                    app.getPreselect(),
                    argMap);
        }
    }

    /**
     * Reports all of the deselected apps from a feed.
     *
     * @param deselectedApps The list of deselected apps
     * @param feedId         The ID of the feed from which the apps were deselected
     */
    public static void reportDeselectedApps(List<App> deselectedApps, String feedId) {
        // Unlike dropped apps, these are reported unconditionally and without populateAppData.
        for (App app : deselectedApps) {
            AnalyticsTracker.getInstance().reportConversion(
                    "app deselected on feed processing",
                    app.getProductId(),
                    feedId,
                    app.getAssetType(),
                    app.getSource(),
                    app.getPreselect(),
                    app.getExtras());
        }
    }


    /**
     * Extracts the referrer from an install intent query
     *
     * @param query The intent's query
     * @return The referrer, or {@code null} if not found
     */
    public static String extractReferrer(String query) {
        Logger.logCall();

        // A null query throws. The first parameter that splits into exactly two parts on
        // "referrer=" wins, and its value is returned as is, not URL-decoded. For example,
        // "id=x&referrer=abc" gives "abc". "referrer=" with nothing after it is skipped.
        String[] params = query.split("&");
        for (String aParam : params) {

            String[] referrerArray = aParam.split("referrer=");
            if (referrerArray.length == 2) {
                String referrer = referrerArray[1];
                Logger.debug("referrer: " + referrer);
                return referrer;
            }
        }
        return null;
    }

    /**
     * Put in the relevant information into an arg Map regarding the referral source
     *
     * @param argMap    The Arg Map to store the referral info to
     * @param campaignId The campaign ID
     * @param referrer  The referrer of the intent
     */
    public static void putSourceInfo(SparseArray<String> argMap, String campaignId, String referrer) {
        argMap.put(5, campaignId);
        argMap.put(11, referrer);
    }
    
    /**
     * Put in the relevant information into an arg Map regarding install intent info
     *
     * @param argMap    The Arg Map to store the installation info to
     * @param campaignId The campaign ID
     * @param productId product ID
     * @param upTime    The up time to report
     * @param eventType Install reason: Device Restart, Update App ...
     * @param appVersion The installed app version
     */
    public static void putAppEventInfo(SparseArray<String> argMap, String campaignId, String productId,
                                       long upTime, String eventType, String appVersion) {

        // Arguments map positionally: campaignId goes under key 10 and eventType goes under key
        // 19.
        putAppDetails(argMap, campaignId, eventType, appVersion, upTime);
        // Key 11 is also the key putSourceInfo uses for the referrer, so on a shared map the last
        // call wins.
        argMap.put(11, productId);
    }

    /**
     * Put in the relevant information into an arg Map regarding apps details (version and install location)
     * @param argMap		The Arg Map to store the details to
     * @param productId	The product ID
     * @param installLocation	Where this app is being installed to
     * @param appVersion	The app version, only stored if not empty
     * @param upTime	The up time to report
     */
    public static void putAppDetails(SparseArray<String> argMap, String productId, String installLocation, String appVersion, long upTime) {
        argMap.put(10, productId);
        argMap.put(19, installLocation);
        argMap.put(18, String.valueOf(upTime));
        // An empty version leaves key 20 unset rather than storing an empty string.
        if (!TextUtils.isEmpty(appVersion)) {
            argMap.put(20, appVersion);
        }
    }

    /**
     * Enhances the App data with the relevant information<br/>
     *  - Feed GUID<br/>
     *  - Ribbon ID<br/>
     */
    public static void populateAppData(App app) {

        final String guid = APEAPIManager.INSTANCE.getFeeds().getString(OobeSettings.ConfigKeys.POST_OOBE_FEED_GUID);
        // The GUID is stored on every call, whatever its value.
        app.putExtra(14, guid);

        final AppStoreInfo ribbon = app.getAssetBundle().getRibbon();
        final boolean isRibbonEnabled = APEAPIManager.INSTANCE.getFeeds().getBoolean(OobeSettings.ConfigKeys.CARD_RIBBON_ENABLED);
        // With ribbons disabled or no ribbon present, no ribbon id is added.
        if (!isRibbonEnabled || ribbon == null) {
            return;
        }

        // There is a Ribbon and it is enabled, report the id
        String ribbonId = ribbon.getId();
        if (TextUtils.isEmpty(ribbonId)) {
            // A ribbon without an id is reported as an error and key 13 stays unset.
            AnalyticsTracker.getInstance().reportError(new ErrorInfo("ribbon asset has no id", "appdata package name: "+app.getProductId(), null));
        } else {
            app.putExtra(13, ribbonId);
        }
    }
}
