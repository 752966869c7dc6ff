package com.ironsource.aura.engage.sdk;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.ironsource.aura.sdk.network.volley.VolleyUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's work off the main thread, one intent at a time: activation (push registration, device
 * id, server settings, refresh schedule), the deferred deactivation, data enrichment, push messages
 * from EngageGcmBroadcastReceiver and the intents of the notifications PushNotifier shows.
 */
public class EngageIntentService extends IntentService {

    private static final String ACTION_ACTIVATE = "com.ironsource.aura.engage.sdk.ACTION_ACTIVATE";
    private static final String ACTION_DEACTIVATE = "com.ironsource.aura.engage.sdk.ACTION_DEACTIVATE";
    private static final String ACTION_DATA_ENRICHMENT = "com.ironsource.aura.engage.sdk.ACTION_DATA_ENRICHMENT";
    private static final String ACTION_PROCESS_GCM = "com.ironsource.aura.engage.sdk.ACTION_PROCESS_GCM";
    private static final String DATA_ENRICHMENT_PARAMS = "com.ironsource.aura.engage.sdk.DATA_ENRICHMENT_PARAMS";
    /**
     * Set by PushNotifier on the notification's intents.
     */
    static final String NOTIFICATION_ID = "com.ironsource.aura.engage.sdk.NOTIFICATION_ID";

    /**
     * deactivate() leaves this long for its last event and the GCM unregistration before the
     * teardown; activate() within it cancels the teardown.
     */
    private static final long DEACTIVATION_DELAY_MILLIS = 60000L;

    public EngageIntentService() {
        super("EngageIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case ACTION_ACTIVATE:
                activate();
                break;
            case ACTION_DEACTIVATE:
                deactivate();
                break;
            case ACTION_DATA_ENRICHMENT:
                sendDataEnrichment(intent.getStringExtra(DATA_ENRICHMENT_PARAMS));
                break;
            case ACTION_PROCESS_GCM:
                try {
                    processPushMessage(intent.getExtras());
                } finally {
                    WakefulBroadcastReceiver.completeWakefulIntent(intent);
                }
                break;
            default:
                // A notification's intent: the action is its push action's token, the type tells a
                // click (0), a button (1) or a delete (2).
                handleNotificationIntent(action, intent.getType(), intent.getIntExtra(NOTIFICATION_ID, -1));
                break;
        }
    }

    // region Entry points

    static void requestActivation(Context context) {
        Intent intent = new Intent(context, EngageIntentService.class);
        intent.setAction(ACTION_ACTIVATE);
        context.startService(intent);
    }

    static void scheduleDeactivation(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + DEACTIVATION_DELAY_MILLIS,
                deactivationIntent(context));
    }

    static void cancelDeactivation(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(deactivationIntent(context));
    }

    private static PendingIntent deactivationIntent(Context context) {
        Intent intent = new Intent(context, EngageIntentService.class);
        intent.setAction(ACTION_DEACTIVATE);
        return PendingIntent.getService(context, 0, intent, 0);
    }

    static void enqueueDataEnrichment(Context context, Map<String, Object> params) {
        Intent intent = new Intent(context, EngageIntentService.class);
        intent.setAction(ACTION_DATA_ENRICHMENT);
        intent.putExtra(DATA_ENRICHMENT_PARAMS, Utils.getGson().toJson(params));
        context.startService(intent);
    }

    /**
     * Hands a GCM message on to the service, holding a wake lock until it is handled.
     */
    static void processGcm(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, EngageIntentService.class);
        serviceIntent.setAction(ACTION_PROCESS_GCM);
        serviceIntent.putExtras(intent.getExtras());
        WakefulBroadcastReceiver.startWakefulService(context, serviceIntent);
    }

    /**
     * Brings the server settings and the device id up to date: the settings are fetched when none
     * are stored or they are older than their refresh interval (a refreshSettings action makes them
     * so), the device id when none is stored. Blocks the calling worker thread.
     */
    static void refreshSdk(Context context) {
        EngagePreferences preferences = EngagePreferences.getInstance(context);
        ServerSettings settings = preferences.getSettings();
        if (settings == null
                || System.currentTimeMillis() - preferences.getSettingsLastUpdatedAt() > settings.getRefreshIntervalInMillis()) {
            fetchSettings(context);
        }
        if (TextUtils.isEmpty(preferences.getDeviceId()) && preferences.getSettings() != null) {
            fetchDeviceId(context);
        }
    }

    // endregion

    // region Activation

    private void activate() {
        AuraEngage engage = AuraEngage.getInstance();
        if (!engage.isActivated()) {
            EngageLog.debug("Ignoring activation since SDK was deactivated");
            return;
        }
        long startTime = System.nanoTime();
        registerForPush();
        updateAdvertisingInfo();
        refreshSdk(this);
        if (engage.hasDeviceIdentity()) {
            try {
                engage.initAura();
            } catch (RuntimeException e) {
                EngageLog.logException("Failed to initialize Aura SDK", e);
                ExceptionReporter.reportException(e);
            }
            // The server's data collection policies are known from here on
            engage.updateBroadcastReceivers(true);
            sendUserProfile();
        }
        scheduleRefresh(this);
        EngageLog.logTiming("Activation done", startTime);
    }

    private void registerForPush() {
        EngagePreferences preferences = EngagePreferences.getInstance(this);
        boolean wasRegistered = !preferences.getGcmToken().isEmpty();
        try {
            GcmRegistrar.register(this);
            if (!wasRegistered && !TextUtils.isEmpty(preferences.getGcmToken())) {
                AuraEngage.getInstance().reportEvent(ReportEvent.REGISTER);
            }
        } catch (RuntimeException e) {
            EngageLog.logException("Failed to register for push messages", e);
            ExceptionReporter.reportException(e);
        }
    }

    /**
     * Stores the advertising id and its limit-ad-tracking flag; a change of either is reported.
     */
    private void updateAdvertisingInfo() {
        NameFlagKey info = AdvertisingInfoProvider.getAdvertisingInfo(this);
        if (info == null || TextUtils.isEmpty(info.name)) {
            return;
        }
        EngagePreferences preferences = EngagePreferences.getInstance(this);
        String previousId = preferences.getAdvertisingId();
        boolean previousLate = preferences.isLate();
        preferences.setAdvertisingId(info.name);
        preferences.setLate(info.flag);
        if (!previousId.isEmpty() && (!previousId.equals(info.name) || previousLate != info.flag)) {
            AuraEngage.getInstance().reportEvent(ReportEvent.GAID_OR_LATE_CHANGED);
        }
    }

    private static void fetchSettings(Context context) {
        EngagePreferences preferences = EngagePreferences.getInstance(context);
        String url = Uri.parse(AuraEngage.getInstance().getSettingsUrl()).buildUpon()
                .appendQueryParameter("api_key", preferences.getApiKey())
                .appendQueryParameter("app_package_id", preferences.getAppPackageId())
                .appendQueryParameter("sdk_version", AuraEngage.PRODUCT_VERSION_NAME)
                .build().toString();
        try {
            RequestFuture<String> future = RequestFuture.newFuture();
            String json = VolleyUtils.requestAndWait(future, EngageRequests.createGetRequest(context, url, future, future));
            if (json == null) {
                return;
            }
            // Parsed before it is stored, so settings that can't be read never replace good ones
            ServerSettings settings = Utils.getGson().fromJson(json, ServerSettings.class);
            preferences.saveSettings(json);
            long now = System.currentTimeMillis();
            preferences.setSettingsLastUpdatedAt(now);
            if (settings.getServerTimeInMillis() > 0) {
                preferences.setServerTimeDelta(settings.getServerTimeInMillis(), now);
            }
            EngageLog.debug("Got server settings: " + json);
        } catch (VolleyError e) {
            EngageLog.error("Failed to get server settings: " + e);
            if (!VolleyUtils.isNetworkRelatedError(e)) {
                ExceptionReporter.reportException(e);
            }
        } catch (JsonSyntaxException e) {
            EngageLog.logException("Failed to parse server settings", e);
            ExceptionReporter.reportException(e);
        }
    }

    /**
     * Asks the settings' device id endpoint for this device's id, sending the user profile.
     */
    private static void fetchDeviceId(Context context) {
        EngagePreferences preferences = EngagePreferences.getInstance(context);
        String body = Utils.getGson().toJson(new UserProfile(context));
        try {
            String response = postAndWait(context, preferences.getSettings().getDeviceIdEndpoint(), body);
            if (response == null) {
                return;
            }
            String deviceId = new JSONObject(response).optString("device_id");
            if (!TextUtils.isEmpty(deviceId)) {
                preferences.setDeviceId(deviceId);
                AuraEngage.getInstance().reportEvent(ReportEvent.DEVICE_ID_INITIALIZED, deviceId);
            } else {
                EngageLog.error("No device id in response: " + response);
            }
        } catch (VolleyError e) {
            EngageLog.error("Failed to get device id: " + e);
            if (!VolleyUtils.isNetworkRelatedError(e)) {
                ExceptionReporter.reportException(e);
            }
        } catch (JSONException e) {
            EngageLog.logException("Failed to parse device id response", e);
            ExceptionReporter.reportException(e);
        }
    }

    /**
     * Sends the user profile to its endpoint when it differs from the last one sent.
     */
    private void sendUserProfile() {
        EngagePreferences preferences = EngagePreferences.getInstance(this);
        String url = preferences.getSettings().getUserProfileEndpoint();
        UserProfile profile = new UserProfile(this);
        if (TextUtils.isEmpty(url) || profile.hashCode() == preferences.getModelProfileHash()) {
            return;
        }
        try {
            postAndWait(this, url, Utils.getGson().toJson(profile));
            preferences.setModelProfileHash(profile.hashCode());
        } catch (VolleyError e) {
            EngageLog.error("Failed to send user profile: " + e);
            if (!VolleyUtils.isNetworkRelatedError(e)) {
                ExceptionReporter.reportException(e);
            }
        }
    }

    /**
     * Runs RefreshSdkJobService after the settings' refresh interval; without settings, as soon as
     * the network allows.
     */
    private static void scheduleRefresh(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            EngageLog.warning("Failed to schedule SDK refresh - Job Scheduler not supported");
            return;
        }
        ServerSettings settings = EngagePreferences.getInstance(context).getSettings();
        if (settings == null) {
            Utils.scheduleJob(context, RefreshSdkJobService.JOB_ID, RefreshSdkJobService.class);
            return;
        }
        JobInfo job = new JobInfo.Builder(RefreshSdkJobService.JOB_ID, new ComponentName(context, RefreshSdkJobService.class))
                .setMinimumLatency(settings.getRefreshIntervalInMillis())
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build();
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(job);
    }

    /**
     * The teardown deactivate() scheduled, unless activate() came first: the jobs are cancelled
     * and the device id and settings activation got are dropped.
     */
    private void deactivate() {
        if (AuraEngage.getInstance().isActivated()) {
            EngageLog.debug("Ignoring deactivation since SDK was activated again");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.cancel(RefreshSdkJobService.JOB_ID);
            jobScheduler.cancel(FlushEventsJobService.JOB_ID);
        }
        EngagePreferences preferences = EngagePreferences.getInstance(this);
        preferences.clearDeviceId();
        preferences.clearSettings();
        EngageLog.info("Engage SDK deactivated");
    }

    // endregion

    // region Data enrichment

    /**
     * Posts the common payload with the given params added at its top level.
     */
    private void sendDataEnrichment(String paramsJson) {
        ServerSettings settings = EngagePreferences.getInstance(this).getSettings();
        if (settings == null || TextUtils.isEmpty(settings.getDataEnrichmentUrl())) {
            EngageLog.error("Failed to send data enrichment - no data enrichment url");
            return;
        }
        JsonObject payload = Utils.getGson().toJsonTree(new CommonPayload(this)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> param : new JsonParser().parse(paramsJson).getAsJsonObject().entrySet()) {
            payload.add(param.getKey(), param.getValue());
        }
        try {
            postAndWait(this, settings.getDataEnrichmentUrl(), payload.toString());
            EngageLog.debug("Sent data enrichment: " + paramsJson);
        } catch (VolleyError e) {
            EngageLog.error("Failed to send data enrichment: " + e);
            if (!VolleyUtils.isNetworkRelatedError(e)) {
                ExceptionReporter.reportException(e);
            }
        }
    }

    // endregion

    // region Push messages

    /**
     * GCM sends the message's fields as string extras ("push" holding its JSON); they are read as
     * one JSON object.
     */
    private void processPushMessage(Bundle extras) {
        AuraEngage engage = AuraEngage.getInstance();
        if (!engage.isActivated() || !engage.hasDeviceIdentity()) {
            EngageLog.warning("Ignoring push message since SDK isn't activated");
            return;
        }
        JSONObject messageJson = new JSONObject();
        for (String key : extras.keySet()) {
            try {
                messageJson.put(key, extras.get(key));
            } catch (JSONException e) {
                EngageLog.error(e.toString());
            }
        }
        PushMessageData pushMessageData = PushMessageData.fromJson(messageJson.toString());
        CampaignData campaignData = pushMessageData.getCampaignData();
        engage.reportEvent(ReportEvent.PUSH_RECEIVED, campaignData);

        try {
            pushMessageData.prepare(this);
            pushMessageData.validateActions();
            CustomPushMessageHandler customHandler = engage.getCustomPushMessageHandler();
            if (customHandler != null) {
                customHandler.onValidate(pushMessageData);
                if (customHandler.onRenderPushMessage(pushMessageData)) {
                    engage.reportEvent(ReportEvent.PUSH_RECEIVED_BY_CUSTOM_HANDLER, campaignData);
                    return;
                }
            }
        } catch (PushMessageActionException | PushMessageValidationException e) {
            EngageLog.error("Push message failed validation: " + e);
            suppress(campaignData, "invalid: " + e.getMessage());
            return;
        }

        String suppressReason = getSuppressReason(pushMessageData);
        if (suppressReason != null) {
            suppress(campaignData, suppressReason);
            return;
        }

        PushNotifier.showNotification(this, pushMessageData);
        long now = System.currentTimeMillis();
        EngagePreferences preferences = EngagePreferences.getInstance(this);
        preferences.setLastNotificationDisplayedAt(now);
        preferences.setLastNotificationCampaignId(campaignData.getCampaignId());
        CampaignState campaignState = preferences.getCampaign(campaignData.getCampaignId());
        preferences.saveCampaign(new CampaignState(campaignData.getCampaignId(), campaignState.getDisplayCount() + 1, now));
        engage.reportEvent(ReportEvent.PUSH_DISPLAYED, campaignData);
        pushMessageData.onActionFinished();
        if (engage.getPushMessageListener() != null) {
            engage.getPushMessageListener().onPushDisplayed(pushMessageData);
        }
    }

    /**
     * Null when the notification may be shown. Silent messages (or settings) show none; the
     * settings' min_time_between_notification applies between any two notifications and the
     * message's min_time_between_comm between two of its campaign (both in milliseconds).
     */
    private String getSuppressReason(PushMessageData pushMessageData) {
        EngagePreferences preferences = EngagePreferences.getInstance(this);
        ServerSettings settings = preferences.getSettings();
        long now = System.currentTimeMillis();
        if (pushMessageData.isSilent() || settings.isSilent()) {
            return "silent";
        }
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            AuraEngage.getInstance().reportEvent(ReportEvent.NOTIFICATIONS_DISABLED, pushMessageData.getCampaignData());
            return "notifications_disabled";
        }
        if (now - preferences.getLastNotificationDisplayedAt() < settings.getMinTimeBetweenNotifications()) {
            return "min_time_between_notifications";
        }
        CampaignState campaignState = preferences.getCampaign(pushMessageData.getCampaignData().getCampaignId());
        if (now - campaignState.getLastDisplayedAt() < pushMessageData.getMinTimeBetweenNotifications()) {
            return "min_time_between_comm";
        }
        return null;
    }

    private void suppress(CampaignData campaignData, String reason) {
        EngageLog.debug("Push message suppressed: " + reason);
        AuraEngage engage = AuraEngage.getInstance();
        engage.reportEvent(ReportEvent.PUSH_SUPPRESSED, campaignData, reason);
        if (engage.getPushMessageListener() != null) {
            engage.getPushMessageListener().onPushSuppressed(campaignData);
        }
    }

    /**
     * A click or button runs the action through AuraEngage.performActionSync (which reports the
     * click); a button also closes its notification and the status bar, which Android does not do
     * for buttons. A delete is reported as a dismiss.
     */
    private void handleNotificationIntent(String actionToken, String type, int notificationId) {
        AuraEngage engage = AuraEngage.getInstance();
        CampaignData campaignData;
        try {
            campaignData = Utils.decodeToken(actionToken).getCampaignData();
        } catch (InvalidActionToken e) {
            EngageLog.error("Ignoring intent with invalid action token: " + actionToken);
            return;
        }
        PushMessageListener listener = engage.getPushMessageListener();
        if ("2".equals(type)) {
            engage.reportEvent(ReportEvent.PUSH_DISMISSED, campaignData);
            if (listener != null) {
                listener.onPushDismissed(campaignData);
            }
            return;
        }
        if ("1".equals(type)) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
            ValidationUtils.collapseStatusBar(this);
        }
        if (listener != null) {
            listener.onPushClicked(campaignData);
        }
        try {
            engage.performActionSync(actionToken);
        } catch (PushMessageActionException e) {
            // performActionSync has logged and reported it
        }
    }

    // endregion

    private static String postAndWait(Context context, String url, String body) throws VolleyError {
        RequestFuture<String> future = RequestFuture.newFuture();
        return VolleyUtils.requestAndWait(future, EngageRequests.createPostRequest(context, url, body, future, future));
    }
}
