/*
 * Process-wide singleton that host apps configure and drive. init stores ids and settings and
 * marks the object ready. activate and deactivate switch the SDK's broadcast receivers and queue
 * work with EngageIntentService, and the event, action and enrichment methods hand work to
 * EngageIntentService or EventsIntentService. Most public methods call checkInitialized and throw
 * IllegalStateException until init has run; sendDataEnrichment also requires activation. The data
 * collection mode, a custom policy and server settings stored in EngagePreferences together decide
 * which receivers are enabled.
 */
package com.ironsource.aura.engage.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.ironsource.aura.sdk.api.Aura;
import com.ironsource.aura.sdk.api.AuraConfiguration;
import com.ironsource.aura.sdk.api.ConnectionProvider;
import com.ironsource.aura.sdk.api.InvalidTokenException;
import com.ironsource.aura.sdk.network.volley.VolleyRequestManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class AuraEngage {

    public final static int PRODUCT_VERSION_CODE = 9900;
    public final static String PRODUCT_VERSION_NAME = "0.9.9";
    public final static String PRODUCT = "engage";

    static final String SETTINGS_URL_FORMAT_KEY = "com.ironsource.aura.engage.sdk.SETTINGS_URL_FORMAT";
    private static final String SETTINGS_URL_FORMAT = "https://client-settings%s.example";

    /**
     * Read only when the constructor copies it into Aura.DEBUG on the first getInstance call, so
     * it must be set before then to reach the Aura SDK.
     */
    public static boolean DEBUG = false;

    @SuppressLint("StaticFieldLeak")
    private static AuraEngage instance;

    /**
     * Fully opaque color that init applies as the small icon tint, unless
     * setNotificationSmallIconColor changes it later.
     */
    private static final int defaultIconColor = Color.argb(255, 12, 32, 105);

    private Context appContext;
    private EngagePreferences settings;
    /**
     * -1 until init sets the default small icon and color. The large icon stays -1 until one of
     * its setters is called.
     */
    private int notificationSmallIconResource = -1;
    private int notificationSmallIconColor = -1;
    private int notificationLargeIconResource = -1;
    private SdkExceptionListener sdkExceptionListener;
    private Aura auraSdk;
    private String settingsUrl;
    private CustomPushMessageHandler customPushMessageHandler;
    private PushMessageListener pushMessageListener;
    private ConnectionProvider connectionProvider;

    /**
     * Starts as MINIMUM. With CUSTOM, customDataCollectionPolicy is used instead of a built-in or
     * server policy.
     */
    private DataCollectionPolicy.DataCollectionMode dataCollectionMode;
    private DataCollectionPolicy customDataCollectionPolicy;

    private boolean initialized;

    private AuraEngage() {
        Aura.DEBUG = DEBUG;
        dataCollectionMode = DataCollectionPolicy.DataCollectionMode.MINIMUM;
        setupInternalProductDetails();
    }

    /**
     * Calls a non-public static Aura method through reflection, passing null as the receiver, to
     * register this product's name and version. Any lookup or call failure is only logged, and
     * construction goes on.
     */
    private void setupInternalProductDetails(){
        try {
            Method setInternalProductDetailsMethod =  Aura.class.getDeclaredMethod("setInternalProductDetails", String.class, String.class,int.class);
            setInternalProductDetailsMethod.setAccessible(true);
            setInternalProductDetailsMethod.invoke(null,PRODUCT, PRODUCT_VERSION_NAME, PRODUCT_VERSION_CODE);

        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            EngageLog.error("Failed to setup internal product details: " + e);
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized AuraEngage getInstance() {
        if (instance == null) {
            instance = new AuraEngage();
        }
        return instance;
    }

    public void init(Context context, String gcmId, String engageId) {
        init(context, gcmId, engageId, null);
    }

    /**
     * The steps are ordered. appContext is needed by the exception reporter, the preferences and
     * the manifest read. initialized must be true before hasDeviceIdentity and initAura, since
     * both reach methods that call checkInitialized. A null connectionProvider is passed as-is to
     * the Aura configuration.
     */
    public void init(Context context, String gcmId, String engageId, ConnectionProvider connectionProvider) {
        appContext = context.getApplicationContext();
        this.connectionProvider = connectionProvider;
        EngageLog.setLogger(new LogcatLogger());
        ExceptionReporter.init(appContext);
        this.settings = EngagePreferences.getInstance(appContext);
        this.notificationSmallIconColor = defaultIconColor;
        this.notificationSmallIconResource = R.drawable.default_transparent_small_icon;
        configureSettings(gcmId, engageId);
        initialized = true;

        // Aura is built only once a device id and server settings are stored; otherwise initAura
        // is left for a later call. As on activation, Engage goes on without it when it fails.
        if (hasDeviceIdentity()) {
            try {
                initAura();
            } catch (InvalidTokenException e) {
                EngageLog.logException("Failed to initialize Aura SDK", e);
            }
        }
    }

    private void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("Must invoke AuraEngage.getInstance().init() in your Application's onCreate()!");
        }
    }

    private void configureSettings(String gcmId, String engageId) {
        // engageId must be digits only. It is stored as the app package id that
        // EngageGcmBroadcastReceiver later compares with incoming messages.
        if (!TextUtils.isDigitsOnly(engageId)) {
            throw new IllegalArgumentException("Invalid package id: " + engageId);
        }

        settings.setAppPackageId(engageId);

        // gcmId may carry a prefix before '#'. For "abc#key" the API key is "key" and "-abc" fills
        // the %s of the settings URL format. Without '#', the whole string is the key and nothing
        // is inserted. For "a#b#c" the key is "b" and "c" is ignored.
        String[] parts = gcmId.split("#");
        settings.setApiKey(parts.length > 1 ? parts[1] : gcmId);
        settingsUrl = String.format(readSettingsUrlFormat(), parts.length > 1 ? "-" + parts[0] : "");
    }

    /**
     * The settings server's address, with "%s" where the gcmId's prefix goes: the application's
     * meta-data SETTINGS_URL_FORMAT in the manifest, else the SDK's own.
     */
    private String readSettingsUrlFormat() {
        try {
            // A manifest that has meta-data but lacks this key still yields the SDK format,
            // through getString's default.
            Bundle metaData = appContext.getPackageManager()
                    .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                return metaData.getString(SETTINGS_URL_FORMAT_KEY, SETTINGS_URL_FORMAT);
            }
        } catch (PackageManager.NameNotFoundException e) {
            EngageLog.error("Failed to read " + SETTINGS_URL_FORMAT_KEY + ": " + e);
        }
        return SETTINGS_URL_FORMAT;
    }

    public void activate() {
        // A deactivation scheduled by an earlier deactivate call is cancelled first. Only then are
        // the receivers enabled, the activated flag stored and activation requested.
        checkInitialized();

        EngageLog.debug("activate() invoked");
        EngageIntentService.cancelDeactivation(appContext);
        updateBroadcastReceivers(true);
        settings.setActivated(true);
        EngageIntentService.requestActivation(appContext);
    }

    /**
     * Each of the three receivers is enabled only when setActive is true and the effective policy
     * allows its trigger, so false disables all three whatever the policy. The policy is
     * recomputed for every check, six times per update. Example: MINIMUM mode with no server
     * policy gives MINIMUM_POLICY, which leaves all three disabled even while active.
     */
    void updateBroadcastReceivers(boolean setActive) {
        Utils.setComponentState(appContext, AppTrackerBroadcastReceiver.class, setActive && getEffectiveDataCollectionPolicy(appContext).isAppTriggersAllowed());
        DataCollectionPolicy.logPolicyState(AppTrackerBroadcastReceiver.class.getSimpleName(), setActive && getEffectiveDataCollectionPolicy(appContext).isAppTriggersAllowed());

        Utils.setComponentState(appContext, DeviceBootCompleteBroadcastReceiver.class, setActive && getEffectiveDataCollectionPolicy(appContext).isBootCompleteIndicationAllowed());
        DataCollectionPolicy.logPolicyState(DeviceBootCompleteBroadcastReceiver.class.getSimpleName(), setActive && getEffectiveDataCollectionPolicy(appContext).isBootCompleteIndicationAllowed());

        Utils.setComponentState(appContext, BatteryLowReceiver.class, setActive && getEffectiveDataCollectionPolicy(appContext).isLowBatteryIndicationAllowed());
        DataCollectionPolicy.logPolicyState(BatteryLowReceiver.class.getSimpleName(), setActive && getEffectiveDataCollectionPolicy(appContext).isLowBatteryIndicationAllowed());
    }

    boolean isActivated() {
        checkInitialized();
        return settings.isActivated();
    }

    /**
     * True only when a non-empty Engage device id and stored server settings both exist. Like
     * getEngageDeviceId, it requires init.
     */
    boolean hasDeviceIdentity() {
        return getEngageDeviceId().isEmpty() || settings.getSettings() == null ? false : true;
    }

    /**
     * Builds the Aura instance at most once; later calls do nothing. After building, the Aura
     * analytics user id is stored as the customer device id, replacing any value set through
     * setCustomerDeviceId. The elapsed time is logged from System.nanoTime.
     */
    void initAura() {
        if (auraSdk == null) {
            long startTime = System.nanoTime();
            AuraConfiguration configuration = new AuraConfiguration.Builder(appContext)
                    .setConnectionProvider(connectionProvider)
                    .build();
            auraSdk = Aura.newInstance(configuration);
            setCustomerDeviceId(auraSdk.getAnalyticsUserId());
            EngageLog.logTiming("Initialized Aura SDK", startTime);
        }
    }

    /**
     * Applies to the shared VolleyRequestManager.INSTANCE and does not require init.
     */
    public void setAllowedOverRoaming(boolean allowedOverRoaming) {
        VolleyRequestManager.INSTANCE.setAllowedOverRoaming(allowedOverRoaming);
    }

    public void setAllowedOverMobileData(boolean allowedOverMobileData) {
        VolleyRequestManager.INSTANCE.setAllowedOverMobileData(allowedOverMobileData);
    }

    String getSettingsUrl() {
        return settingsUrl;
    }

    public int getNotificationSmallIconColor() {
        return notificationSmallIconColor;
    }

    public int getNotificationSmallIconResource() {
        return notificationSmallIconResource;
    }

    public int getNotificationLargeIconResource() {
        return this.notificationLargeIconResource;
    }

    public PushMessageListener getPushMessageListener() {
        return this.pushMessageListener;
    }

    Aura getAuraSdk() {
        return auraSdk;
    }

    public void setCustomerUserId(String customerUserId) {
        checkInitialized();
        settings.setCustomerUserId(customerUserId);
    }

    public String getCustomerUserId() {
        checkInitialized();
        return settings.getCustomerUserId();
    }

    public void setCustomerDeviceId(String deviceId) {
        checkInitialized();
        settings.setCustomerDeviceId(deviceId);
    }

    public String getCustomerDeviceId() {
        checkInitialized();
        return settings.getCustomerDeviceId();
    }

    /**
     * Resolves the id by name and type through ResourceUtils against appContext, which init sets.
     */
    public void setNotificationSmallIconResource(String resourceName, String resourceType) {
        checkInitialized();
        notificationSmallIconResource = ResourceUtils.getResourceId(appContext, resourceName, resourceType);
    }

    public void setNotificationSmallIconResource(int resourceId) {
        checkInitialized();
        notificationSmallIconResource = resourceId;
    }

    public void setNotificationSmallIconColor(int color) {
        checkInitialized();
        notificationSmallIconColor = color;
    }

    public void setNotificationLargeIconResource(String resourceName, String resourceType) {
        notificationLargeIconResource = ResourceUtils.getResourceId(appContext, resourceName, resourceType);
    }

    public void setNotificationLargeIconResource(int resourceId) {
        notificationLargeIconResource = resourceId;
    }

    public void setCustomPushMessageHandler(CustomPushMessageHandler customPushMessageHandler) {
        this.customPushMessageHandler = customPushMessageHandler;
    }

    public CustomPushMessageHandler getCustomPushMessageHandler() {
        return customPushMessageHandler;
    }

    public void setPushMessageListener(PushMessageListener listener) {
        this.pushMessageListener = listener;
    }

    public void setSdkExceptionListener(SdkExceptionListener sdkExceptionListener) {
        this.sdkExceptionListener = sdkExceptionListener;
    }

    public SdkExceptionListener getSdkExceptionListener() {
        return sdkExceptionListener;
    }

    /**
     * Stores the policy and switches to CUSTOM, which also refreshes the receivers when activated.
     * Because setDataCollectionMode calls isActivated, this throws before init.
     */
    public void setDataCollectionPolicy(DataCollectionPolicy customDataCollectionPolicy) {
        this.customDataCollectionPolicy = customDataCollectionPolicy;
        setDataCollectionMode(DataCollectionPolicy.DataCollectionMode.CUSTOM);
    }

    /**
     * CUSTOM returns the custom policy as set. Otherwise a policy from stored server settings,
     * keyed by the mode name, is preferred, and the built-in constant is the fallback. Example:
     * FULL mode with a device identity and server policies holding only "minimum" gives
     * FULL_POLICY, while MINIMUM mode with "minimum" present gives the server's policy. The
     * parameter shadows the field of the same name.
     */
    DataCollectionPolicy getEffectiveDataCollectionPolicy(Context appContext) {
        DataCollectionPolicy result;

        if (dataCollectionMode == DataCollectionPolicy.DataCollectionMode.CUSTOM) {
            result = customDataCollectionPolicy;
        } else {
            if (hasDeviceIdentity()) {
                ServerSettings serverSettings = EngagePreferences.getInstance(appContext).getSettings();
                if (serverSettings != null) {
                    Map<String, DataCollectionPolicy> policies = serverSettings.getDataCollectionPolicies();
                    if (policies != null && policies.get(dataCollectionMode.getModeName()) != null) {
                        return policies.get(dataCollectionMode.getModeName());
                    }
                }
            }

            result = dataCollectionMode == DataCollectionPolicy.DataCollectionMode.MINIMUM ? DataCollectionPolicy.MINIMUM_POLICY : DataCollectionPolicy.FULL_POLICY;
        }

        return result;
    }

    /**
     * The new mode reaches the receivers at once only when activated; otherwise the next activate
     * applies it. isActivated requires init.
     */
    public void setDataCollectionMode(DataCollectionPolicy.DataCollectionMode mode) {
        dataCollectionMode = mode;
        if (isActivated()) {
            updateBroadcastReceivers(true);
        }
    }

    public DataCollectionPolicy.DataCollectionMode getDataCollectionPolicyMode() {
        return dataCollectionMode;
    }

    public String getEngageDeviceId() {
        checkInitialized();
        return settings.getDeviceId();
    }

    /**
     * The int sent as offer_communication_state by setOptIn: 100 for enabled, -1 for disabled and
     * -100 for explicitly disabled.
     */
    public enum OptInStatus {
        DISABLED(-1),
        ENABLED(100),
        EXPLICITLY_DISABLED(-100);

        int value;

        OptInStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The version is sent as its String.valueOf text under pp_version, so 2 becomes "2.0". Like
     * setOptIn, it goes through sendDataEnrichment and throws unless activated.
     */
    public void setAcceptedPrivacyPolicyVersion(double policyVer) {
        Map<String, Object> params = new HashMap<>();
        params.put("pp_version", String.valueOf(policyVer));
        sendDataEnrichment(params);
    }

    public void setOptIn(OptInStatus optInStatus) {
        Map<String, Object> params = new HashMap<>();
        params.put("offer_communication_state", optInStatus.getValue());
        sendDataEnrichment(params);
    }

    /**
     * isActivated checks init first. Before init, this throws IllegalStateException from
     * checkInitialized; after init but before activate, it throws the exception here.
     */
    public void sendDataEnrichment(Map<String, Object> params) {
        if (!isActivated()) {
            throw new IllegalStateException("Aura Engage SDK not activated");
        }

        EngageIntentService.enqueueDataEnrichment(appContext, params);
    }

    /**
     * Deactivates the SDK.
     */
    public void deactivate() {
        checkInitialized();

        EngageLog.debug("Deactivating Engage...");

        // The DEACTIVATE_SDK event is queued before the activated flag is cleared and the
        // receivers are disabled.
        getInstance().reportEvent(ReportEvent.DEACTIVATE_SDK);

        EngagePreferences.getInstance(appContext).setActivated(false);
        getInstance().updateBroadcastReceivers(false);

        // GCM unregistration runs on its own background-priority thread and is not joined, so
        // deactivate can return before it finishes.
        new Thread("Unregister-GCM") {
            @Override
            public void run() {
                // Lower thread priority to BACKGROUND_PRIORITY.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                GcmRegistrar.unregister(appContext);
            }
        }.start();

        EngageIntentService.scheduleDeactivation(appContext);
    }

    public void performAction(final String actionToken, final PushMessageActionListener listener) throws InvalidActionToken {
        // Decoding here, on the caller's thread, makes an invalid token throw InvalidActionToken
        // before any background work starts. performActionSync decodes the token again.
        Utils.decodeToken(actionToken); // Verify that the token is valid - will throw InvalidActionToken if not.

        // The background step returns the failure instead of throwing it, so onPostExecute can
        // pass it to the listener on the main thread. With a null listener, the result is dropped.
        // Only a PushMessageActionException is handed to the listener.
        new AsyncTask<Void, Void, PushMessageActionException>() {
            @Override
            protected PushMessageActionException doInBackground(Void... unused) {
                return performActionInBackground();
            }

            @Override
            protected void onPostExecute(PushMessageActionException e) {
                handleActionResult(e);
            }

            protected PushMessageActionException performActionInBackground() {
                try {
                    performActionSync(actionToken);
                } catch (PushMessageActionException e) {
                    return e;
                }
                return null;
            }

            protected void handleActionResult(PushMessageActionException e) {
                if (listener != null) {
                    if (e == null) {
                        listener.onSuccess();
                    } else {
                        listener.onFail(e);
                    }
                }
            }
        }.execute();
    }

    public void performActionSync(String actionToken) throws InvalidActionToken, PushMessageActionException {
        PushAction payload = Utils.decodeToken(actionToken);


        try {
            // If createAction throws, no PUSH_CLICKED event is queued. Once queued, that event
            // stays even if performAction then fails.
            AbstractPushMessageAction action = PushMessageActionFactory.createAction(appContext, payload);
            getInstance().reportEvent(ReportEvent.PUSH_CLICKED, action.getPayload().getCampaignData(), action.getPayload().toJson());
            action.performAction();
        } catch (PushMessageActionException e) {
            EngageLog.error("Failed to perform action: " + e.toString());
            // Failures are always logged, but they are sent to ExceptionReporter only while a
            // network connection exists. They are rethrown in both cases.
            if (Utils.isNetworkConnected(appContext)) {
                ExceptionReporter.reportException(e);
            }
            throw e;
        }
    }

    /**
     * The overloads fill the missing parts with null and 0, and the full overload treats 0 as no
     * numeric value.
     */
    public void reportEvent(ReportEvent event) {
        reportEvent(event, null, null, 0);
    }

    public void reportEvent(ReportEvent event, CampaignData campaignData) {
        reportEvent(event, campaignData, null, 0.0D);
    }

    public void reportEvent(ReportEvent event, String text) {
        reportEvent(event, null, text, 0);
    }

    public void reportEvent(ReportEvent event, String text, double numericVal) {
        reportEvent(event, null, text, numericVal);
    }

    public void reportEvent(ReportEvent event, CampaignData campaignData, String text) {
        reportEvent(event, campaignData, text, 0.0D);
    }

    public void reportEvent(ReportEvent event, CampaignData campaignData, String text, double num) {
        checkInitialized();
        // Text, number and campaign fields are set on the object returned by event.clone(), not on
        // event itself. Text and number are set only when non-null and non-zero, so a real 0 is
        // never sent. With campaign data, an event typed "custom" is renamed
        // "custom_communication", and the three campaign ids are copied onto it.
        ReportEvent copy = event.clone();
        if (text != null) {
            copy.setTextValue(text);
        }

        if (num != 0) {
            copy.setNumericValue(num);
        }

        if (campaignData != null) {
            if (copy.getEventTypeName().equals("custom")) {
                copy.setEventTypeName("custom_communication");
            }
            copy.setCampaignId(campaignData.getCampaignId());
            copy.setExperimentId(campaignData.getExperimentId());
            copy.setVariantId(campaignData.getVariantId());
        }

        EventsIntentService.enqueueEvent(appContext, copy);
    }
}
