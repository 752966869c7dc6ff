/*
 * Sends analytics hits through a tracker created in init: user-level properties, conversion
 * events, error events and user events. getInstance hands out one shared instance. init must run
 * before anything is sent, because each report method returns early while the tracker is null.
 * User-level values are compared with the last sent value, kept in a private shared preferences
 * file, and are sent only when they change. Event hits carry the current network type as a custom
 * dimension, plus any dimensions the caller supplies.
 */
package com.ironsource.aura.sdk.analytics;

import static com.ironsource.aura.sdk.analytics.AnalyticsConsts.CATEGORY_CONVERSIONS;
import static com.ironsource.aura.sdk.analytics.AnalyticsConsts.CATEGORY_ERRORS;
import static com.ironsource.aura.sdk.analytics.AnalyticsConsts.CATEGORY_USER;
import static com.ironsource.aura.sdk.analytics.AnalyticsConsts.CUSTOM_DIMENSION_HIT_CATALOG;
import static com.ironsource.aura.sdk.analytics.AnalyticsConsts.CUSTOM_DIMENSION_HIT_CONNECTION_TYPE;
import static com.ironsource.aura.sdk.analytics.AnalyticsConsts.CUSTOM_DIMENSION_HIT_INSTALL_TYPE;
import static com.ironsource.aura.sdk.analytics.AnalyticsConsts.CUSTOM_DIMENSION_HIT_PACKAGE_NAME;
import static com.ironsource.aura.sdk.analytics.AnalyticsConsts.CUSTOM_DIMENSION_HIT_PRESELECTED;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ironsource.appcloud.analytics.AppCloudAnalytics;
import com.ironsource.appcloud.analytics.HitBuilders;
import com.ironsource.appcloud.analytics.Tracker;
import com.ironsource.aura.sdk.api.Aura;
import com.ironsource.aura.sdk.log.ALog;
import com.ironsource.aura.sdk.utils.ConnectivityUtil;
import com.ironsource.aura.sdk.utils.SharedPreferencesProxy;

public class AnalyticsReportManager implements IReporter {

    private static AnalyticsReportManager instance;

    private Context context;
    /**
     * Holds the last sent value for each user-level key; read and written by updateIfChanged.
     */
    private SharedPreferencesProxy preferences;
    private Tracker tracker;

    public static synchronized AnalyticsReportManager getInstance() {
        if (instance == null)
            instance = new AnalyticsReportManager();
        return instance;
    }

    private AnalyticsReportManager() {
    }

    /**
     * Keeps the application context rather than the given one, so the long-lived singleton does
     * not hold a shorter-lived context. Copies the SDK debug flag into the analytics library
     * before creating the tracker. Calling init again replaces both the tracker and the preference
     * proxy.
     */
    public void init(Context context, String trackingId) {
        this.context = context.getApplicationContext();
        AppCloudAnalytics.DEBUG = Aura.DEBUG;
        tracker = AppCloudAnalytics.getInstance(this.context).newTracker(trackingId);
        preferences = new SharedPreferencesProxy(this.context, "AuraSdkAnalyticsSharedPref");
    }

    /**
     * The tracker alone marks init as done; the other fields are set in the same call.
     */
    public boolean isInit() {
        return tracker != null;
    }

    /**
     * Does nothing before init, so endpoints passed earlier are not remembered.
     */
    public void overrideEndPoint(String endPoint, String endPointBulk) {
        if (isInit()) {
            tracker.setIBEndPoint(endPoint);
            tracker.setIBEndPointBulk(endPointBulk);
        }
    }


    public String getInternalUserId() {
        return tracker.getInternalUserId();
    }


    @Override
    public void reportUserCustomDimension(int customDimensionIndex, String value) {
        if (!isInit())
            return;

        // For example, index 13 stores its last sent value under "user_cd_13".
        String key = "user_cd_" + customDimensionIndex;
        if (!updateIfChanged(key, value))
            return;

        ALog.INSTANCE.v("user custom dimension = " + customDimensionIndex + " | value = " + value);
        tracker.send(new HitBuilders.UserBuilder().setCustomDimension(customDimensionIndex, value).build());
    }

    /**
     * Like the other reports, this one sends nothing before init; the error is still logged.
     */
    @Override
    public void reportEventError(EventError errorInfo) {
        ALog.INSTANCE.e("error = " + errorInfo.action + " | errorInfo = " + errorInfo.label);
        if (!isInit())
            return;

        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder().setCategory(CATEGORY_ERRORS)
                .setAction(errorInfo.action).setLabel(errorInfo.label);
        // The network type read now is added before the error's own dimensions. Those dimensions
        // already include the type that was read when the EventError was built.
        addNetworkDimension(eventBuilder);
        addCustomDimensions(errorInfo.customDimensions, eventBuilder);
        tracker.send(eventBuilder.build());
    }

    @Override
    public void reportEventConversion(String conversionType, String offerId, String mainEntry, String catalog, boolean mainItem,
                                      SparseArray<String> customDimensions) {
        if (!isInit())
            return;

        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder().setCategory(CATEGORY_CONVERSIONS).setAction(conversionType)
                .setLabel(offerId);
        addNetworkDimension(eventBuilder);
        // These four dimensions are set on every conversion. mainItem is sent as "true" or
        // "false", and offerId goes out both as the label and as the package name. Extra
        // dimensions are applied after them.
        eventBuilder.setCustomDimension(CUSTOM_DIMENSION_HIT_INSTALL_TYPE, mainEntry);
        eventBuilder.setCustomDimension(CUSTOM_DIMENSION_HIT_CATALOG, catalog);
        eventBuilder.setCustomDimension(CUSTOM_DIMENSION_HIT_PACKAGE_NAME, offerId);
        eventBuilder.setCustomDimension(CUSTOM_DIMENSION_HIT_PRESELECTED, String.valueOf(mainItem));
        addCustomDimensions(customDimensions, eventBuilder);
        tracker.send(eventBuilder.build());
    }

    @Override
    public void reportCustomerData(String customerBrand, String customerName, String customerEnvironment) {
        if (!isInit())
            return;

        // Only fields whose value changed are put on the builder, and a hit is sent only if at
        // least one field changed.
        boolean reportData = false;
        HitBuilders.UserBuilder userBuilder = new HitBuilders.UserBuilder();
        if(updateIfChanged("customer_brand", customerBrand)) {
            userBuilder.setBrand(customerBrand);
            reportData = true;
        }
        if(updateIfChanged("customer_name", customerName)) {
            userBuilder.setCustomer(customerName);
            reportData = true;
        }
        if(updateIfChanged("customer_environment", customerEnvironment)) {
            userBuilder.setEnvironment(customerEnvironment);
            reportData = true;
        }
        if (reportData) {
            tracker.send(userBuilder.build());
        }
    }

    @Override
    public void reportProductDetails(String productName, String productVersionName, int productVersionCode) {
        if (!isInit())
            return;

        // All three checks run before the condition so that every stored value is updated.
        // Combining the calls directly with || would skip storing the later values once an earlier
        // one had changed. When any value changed, all three details are sent together.
        boolean productNameUpdated = updateIfChanged("product", productName);
        boolean productVersionNameUpdated = updateIfChanged("product_version_name", productVersionName);
        boolean productVersionCodeUpdated = updateIfChanged("product_version_code", String.valueOf(productVersionCode));

        if (productNameUpdated || productVersionNameUpdated || productVersionCodeUpdated) {
            HitBuilders.UserBuilder userBuilder = new HitBuilders.UserBuilder();
            userBuilder.setProductDetails(productName, productVersionName, productVersionCode);
            tracker.send(userBuilder.build());
        }
    }

    @Override
    public void reportEventUser(String event, String value) {
        if (!isInit())
            return;

        ALog.INSTANCE.v("action = " + event + " | label = " + value);
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder().setCategory(CATEGORY_USER).setAction(event);

        // An empty or null value sends the event without a label.
        if (!TextUtils.isEmpty(value)) {
            eventBuilder.setLabel(value);
        }

        addNetworkDimension(eventBuilder);
        tracker.send(eventBuilder.build());
    }

    /**
     * Returns true and stores the value when it differs from the stored one; otherwise returns
     * false. A missing entry reads as "", so a first value of "" counts as unchanged and is never
     * sent. For example, with "1.0" stored, the value "1.0" gives false, while "1.1" is stored and
     * gives true.
     */
    private boolean updateIfChanged(String key, String value) {
        String currentValue = preferences.getString(key, "");
        if (currentValue.equals(value)) {
            ALog.INSTANCE.d("Skipping report of " + key + " since value didn't change. value = " + value);
            return false;
        }

        preferences.putString(key, value);
        return true;
    }

    private void addNetworkDimension(HitBuilders.EventBuilder eventBuilder) {
        // An empty network type leaves the dimension off.
        String networkType = ConnectivityUtil.getNetworkTypeAndClass(context);
        if (!TextUtils.isEmpty(networkType)) {
            eventBuilder.setCustomDimension(CUSTOM_DIMENSION_HIT_CONNECTION_TYPE, networkType);
        }
    }

    /**
     * Copies each key and value of the sparse array into the builder in index order; a null or
     * empty array adds nothing.
     */
    private static void addCustomDimensions(SparseArray<String> customDimensions, HitBuilders.EventBuilder eventBuilder) {
        if (customDimensions != null && customDimensions.size() != 0) {
            for (int i = 0; i < customDimensions.size(); i++) {
                int key = customDimensions.keyAt(i);
                String value = customDimensions.get(key);
                eventBuilder.setCustomDimension(key, value);
            }
        }
    }

    /**
     * Error details for reportEventError. The connection type is captured in the constructor, so
     * it reflects the network at the time the error was recorded.
     */
    public static class EventError {
        SparseArray<String> customDimensions;
        final String action;
        final String label;

        public EventError(Context context, String action, String label) {
            this.action = action;
            this.label = label;
            customDimensions = new SparseArray<String>(1);
            String networkType = ConnectivityUtil.getNetworkTypeAndClass(context);
            if (!TextUtils.isEmpty(networkType)) {
                customDimensions.append(CUSTOM_DIMENSION_HIT_CONNECTION_TYPE, networkType);
            }
        }

        /**
         * put replaces existing keys, so supplied dimensions can override the captured connection
         * type. Returns this so calls can be chained.
         */
        public EventError addCustomDimensions(SparseArray<String> customDimensions) {
            if (customDimensions != null && customDimensions.size() != 0) {
                for (int i = 0; i < customDimensions.size(); i++) {
                    int key = customDimensions.keyAt(i);
                    String value = customDimensions.get(key);
                    this.customDimensions.put(key, value);
                }
            }
            return this;
        }
    }
}
