/*
 * Runs the post-OOBE flow after device setup. It decides whether the primary launcher activity may
 * show and requests the post-OOBE feed. Otherwise it falls back to a secondary flow, which shows a
 * dialog through ShowDialogPostOOBEOnUserPresentReceiver or shows a notification. It finishes by
 * disabling its components and cancelling the postpone alarm. Progress lives in one
 * EPersistentOOBEStates value that the constructor loads from preferences and setState writes back
 * on every change. Two AlarmManager alarms drive the delayed steps: a service alarm that shows the
 * postpone notification, and a broadcast to SecondaryFlowActivationReceiver that later calls
 * startSecondaryFlow through PostOOBEFlowRegistry.
 */
package com.ironsource.appmanager.postoobe;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.apeapi.api.ApiConfig;
import com.ironsource.apeapi.api.FeedManager;
import com.ironsource.apeapi.api.RemoteConfig;
import com.ironsource.apeapi.api.request.RequestConfig;
import com.ironsource.apeapi.internal.callbacks.ResultListener;
import com.ironsource.apeapi.model.ProductFeed;
import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.app.AppHelpers;
import com.ironsource.appmanager.app.MainApplication;
import com.ironsource.appmanager.app.promotion.PromotionManager;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.oobe.LocaleHelper;
import com.ironsource.appmanager.oobe.OobeSettings;
import com.ironsource.appmanager.preferences.PreferenceStore;
import com.ironsource.appmanager.receivers.ShowDialogPostOOBEOnUserPresentReceiver;
import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.crashlytics.CrashlyticsKeyManager;
import com.ironsource.appmanager.services.ShowSetupDeviceNotificationService;
import com.ironsource.appmanager.ui.activities.DialogPostOOBEActivity;
import com.ironsource.appmanager.ui.activities.LauncherPostOOBEActivity;
import com.ironsource.appmanager.utils.AppConfigs;
import com.ironsource.appmanager.utils.AppImagePrefetcher;
import com.ironsource.appmanager.utils.AppUtils;
import com.ironsource.appmanager.utils.DisablingAppsChecker;
import com.ironsource.appmanager.utils.NetworkUtils;
import com.ironsource.appmanager.utils.Prefs;
import com.ironsource.appmanager.utils.ThemeUtils;

import java.util.Date;
import java.util.Random;

public class DefaultPostOOBEFlowHelper implements PostOOBEFlow {

    /**
     * Cached copy of the persisted flow state; it is read and written only through the
     * synchronized getState and setState.
     */
    private EPersistentOOBEStates state;
    /**
     * Kept in memory only and false after every construction, so the primary flow cannot show
     * until onLauncherDataReady runs in this process.
     */
    private boolean launcherDataReady;
    /**
     * Read once from preferences. recordLauncherFirstDisplay updates the preference but not this
     * field, so the field keeps its constructor value for the life of this instance.
     */
    private boolean launcherFirstDisplay;

    public DefaultPostOOBEFlowHelper() {
        final int defaultState = EPersistentOOBEStates.DEFAULT.getCode();
        // Restores the saved state code; with no stored entry the state starts as DEFAULT (code
        // 0).
        final int flowCompleteInt = Prefs.getPreferenceStore().getInt("com.ironsource.PREF_POST_OOBE_FLOW_STATE", defaultState);
        // Going through setState also writes the code back to preferences and sets the
        // crash-report key for the restored state.
        this.setState(EPersistentOOBEStates.fromCode(flowCompleteInt));
        this.launcherDataReady = false;
        this.launcherFirstDisplay = Prefs.getPreferenceStore().getBoolean("com.ironsource.PREF_IS_LAUNCHER_ACTIVITY_FIRST_DISPLAY", true);
    }

    /**
     * True only when all four gates pass in order: launcher data is ready, the launcher has not
     * been shown before, the current locale is supported, and remote config enables the primary
     * flow. The funnel event is reported only when the first three gates hold and remote config
     * alone blocks the flow.
     */
    @Override
    public boolean shouldShowPrimaryFlow() {
        if (this.isLauncherDataReady()) {
            if (this.launcherFirstDisplay) {
                final boolean currentLocaleSupported = LocaleHelper.isCurrentLocaleSupported();
                if (currentLocaleSupported) {
                    if (this.isPrimaryFlowEnabled()) {
                        return true;
                    }
                    AnalyticsTracker.getInstance().reportFunnelEvent(new AnalyticsTracker.FunnelStep.FunnelStepBuilder("primary flow - disabled by remote config").build());
                }
            }
        }
        return false;
    }

    /**
     * Set by markAppSelectionComplete, which completeFlow also calls; while it is true,
     * prepareOOBE requests no feed.
     */
    public boolean isAppSelectionComplete() {
        return Prefs.getPreferenceStore().getBoolean("com.ironsource.PREF_IS_APP_SELECTION_COMPLETE", false);
    }

    @Override
    public boolean isFlowCompleted() {
        return this.getState() == EPersistentOOBEStates.FLOW_COMPLETED;
    }

    /**
     * In DEFAULT, either arms the pending-dialog path or continues preparation. In USER_POSTPONED
     * it switches to waiting for the dialog. In FLOW_COMPLETED and PENDING_DIALOG_ON_FEED_DOWNLOAD
     * it does nothing.
     */
    @Override
    public void onFeedDownloaded() {
        Logger.logCall();
        // Resets the success flag to false; onFeedDownloadSuccess is the only place in this class
        // that sets it to true.
        Prefs.getPreferenceStore().putBoolean("com.ironsource.appmanager.PREF_FEED_DOWNLOADED_SUCCESSFULLY", false);
        final EPersistentOOBEStates state = this.getState();
        switch (state) {
            case DEFAULT:
                final boolean isShowDialogReceiverEnabled =
                        AppUtils
                                .isComponentEnabled(
                                        MainApplication.getContext(),
                                        ShowDialogPostOOBEOnUserPresentReceiver.class,
                                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
                // An enabled user-present receiver is turned off and the state becomes
                // PENDING_DIALOG_ON_FEED_DOWNLOAD, so the next onFeedDownloadSuccess calls
                // startSecondaryFlow, which decides again whether to re-enable it. The else branch
                // calls onPreparationStarted, which is empty in this class.
                if (isShowDialogReceiverEnabled) {
                    AppUtils.setComponentEnabled(MainApplication.getContext(), ShowDialogPostOOBEOnUserPresentReceiver.class, false /* disable */);
                    this.setState(EPersistentOOBEStates.PENDING_DIALOG_ON_FEED_DOWNLOAD);
                } else {
                    // continue post oobe...
                    onPreparationStarted();
                }
                break;
            case USER_POSTPONED:
                this.setState(EPersistentOOBEStates.PENDING_DIALOG_ON_FEED_DOWNLOAD);
                break;
        }
    }

    /**
     * Returns true only when a feed request was issued; every early return is false. The order
     * matters. A completed flow stops at once. The first call ever may hand off to
     * handlePrimaryFlowDisabled when the manifest disables the launcher activity. A disabling app
     * completes the flow with reason 7. The Wi-Fi rule can stop preparation before any feed work
     * starts.
     */
    @Override
    public boolean prepareOOBE(final ResultListener<ApiConfig, String> callback) {

        if (this.isFlowCompleted()) {
            return false;
        }

        final boolean isFirstInitialization =
                Prefs.getPreferenceStore().getBoolean("com.ironsource.appmanager.PREF_IS_FIRST_INITIALIZATION", true);
        if (isFirstInitialization) {
            // Cleared before the manifest check, so the check runs only on the very first call,
            // even across process restarts.
            Prefs.getPreferenceStore().putBoolean("com.ironsource.appmanager.PREF_IS_FIRST_INITIALIZATION", false);
            final boolean isLauncherPostOOBEAllowedInManifest =
                    MainApplication.getContext().getResources().getBoolean(R.bool.is_primary_flow_activity_enabled_in_manifest);
            if (!isLauncherPostOOBEAllowedInManifest) {
                Logger.debug("primary flow disabled in manifest, so skipping to the primary flow manually.");
                this.handlePrimaryFlowDisabled();
            }
        }
        final boolean hasDisablingApps = DisablingAppsChecker.hasDisablingApps();
        if (hasDisablingApps) {
            // completion reason: disabling app found
            PostOOBEFlowRegistry.getInstance().completeFlow(7);
            return false;
        }

        boolean feedRequested = false;
        final APEAPIManager apiConfig = APEAPIManager.INSTANCE;
        final RemoteConfig feeds = apiConfig.getFeeds();
        final boolean postponeOOBEPreparationWhenNotOnWifi =
                feeds.get(OobeSettings.ConfigKeys.POSTPONE_OOBE_PREPARATION_WHEN_NOT_ON_WIFI);
        // With the remote flag on and no Wi-Fi connection, nothing is requested and false is
        // returned.
        if (postponeOOBEPreparationWhenNotOnWifi && !NetworkUtils.isWifiConnected(MainApplication.getContext())) {
            Logger.debug("OOBE preparation disabled because there is no wifi connection");
            AnalyticsTracker.getInstance().reportFunnelEvent(new AnalyticsTracker.FunnelStep.FunnelStepBuilder("background - preparation - postponed, only allowed on wifi").build());
            return false;
        }

        if (ThemeUtils.isRemoteImagesEnabled()) {
            ThemeUtils.applyRemoteColors();
        }

        final boolean appSelectionComplete = this.isAppSelectionComplete();
        Logger.debug("appSelectionCompleted:" + appSelectionComplete);
        // Once app selection is complete, no feed is requested and the method returns false.
        if (!appSelectionComplete) {
            // The listener removes itself on the first success or error, so it handles exactly one
            // result; the callback may be null.
            apiConfig.getApps().addListener(0, new FeedManager.FeedListener() {
                @Override
                public void onSuccess(ApiConfig feed) {
                    APEAPIManager.INSTANCE.getApps().removeListener(this);
                    // Promotions are initialised from every successful response, before the
                    // isValid check and before the callback runs.
                    PromotionManager.getInstance().init(feed.getFeedsConfig(), MainApplication.getContext());

                    if (!feed.isValid()) {
                        applyFlowConfig(feed.getFeedsConfig());
                        onFeedDownloadSuccess();
                    }
                    if (callback != null) {
                        callback.onSuccess(feed);
                    }
                }

                @Override
                public void onError(String errorMsg) {
                    APEAPIManager.INSTANCE.getApps().removeListener(this);
                    if (callback != null) {
                        callback.onFailure(errorMsg);
                    }
                }
            });

            // The builder comes from createFeedRequest, so a subclass that overrides that method
            // also changes this request.
            final RequestConfig feedRequest = this.createFeedRequest()
                    .build();

            apiConfig.getApps().requestFeed(feedRequest);
            feedRequested = true;
        }
        return feedRequested;
    }

    /**
     * Only flips the in-memory flag that shouldShowPrimaryFlow and handlePrimaryFlowDisabled read.
     */
    @Override
    public void onLauncherDataReady() {
        Logger.logCall();
        launcherDataReady = true;
    }

    /**
     * A null savedInstanceState means a fresh launcher creation rather than a restore. Seeing the
     * launcher again while USER_POSTPONED moves the state back to DEFAULT. Despite its name,
     * postOOBECompleted tests for USER_POSTPONED.
     */
    @Override
    public void onLauncherRestored(Bundle savedInstanceState, boolean recordFirstDisplay) {
        final boolean postOOBECompleted = this.getState() == EPersistentOOBEStates.USER_POSTPONED;
        if (savedInstanceState == null) {
            Logger.logCall();
            if (postOOBECompleted) {
                Logger.debug("we saw the post oobe when in USER_POSTPONED state. We are no longer USER_POSTPONED. Move to DEFAULT state");
                this.setState(EPersistentOOBEStates.DEFAULT);
            }
        }

        if (recordFirstDisplay) {
            recordLauncherFirstDisplay();
        }
    }

    /**
     * When the launcher is created but not allowed to show, control passes to
     * handlePrimaryFlowDisabled, which either starts the secondary flow, waits for the feed, or
     * completes the flow.
     */
    @Override
    public void onLauncherCreated(Context context, boolean allowed) {
        Logger.logCall();
        AnalyticsTracker.getInstance().reportTechnicalEvent("primary activity created", "isShowingLauncherPostOOBEAllowed - " + allowed);
        if (!allowed) {
            this.handlePrimaryFlowDisabled();
        }
    }

    /**
     * Reason code 5 maps to the "oobe skipped" label in getCompletionReason.
     */
    @Override
    public void skipFlow(Context context) {
        Logger.logCall();
        // completion reason: oobe skipped
        this.completeFlow(5);
    }

    /**
     * Disables the launcher activity and arms the notification alarm with the remote
     * PRIMARY_FLOW_POSTPONED_DELAY_MILLS delay; schedulePostponedAlarm also sets USER_POSTPONED.
     * On a completed flow it only logs an exception.
     */
    @Override
    public void onPrimaryFlowPostponed() {
        Logger.logCall();
        if (isFlowCompleted()) {
            Logger.logException(new IllegalStateException("notifyPostOOBEPostponedFromPrimaryFlow should not be called if flow was already completed"));
        } else {
            Logger.debug("disabling relevant components");
            this.disableLauncherComponent(MainApplication.getContext());
            this.schedulePostponedAlarm(APEAPIManager.INSTANCE.getFeeds().get(OobeSettings.ConfigKeys.PRIMARY_FLOW_POSTPONED_DELAY_MILLS));
        }
    }

    /**
     * Counts dismissals in preferences and completes the flow with reason 9 once the count reaches
     * the remote maximum; otherwise it re-arms the notification alarm. Example: with a maximum of
     * 3, the first two dismissals store 1 and 2 and reschedule, and the third stores 3 and
     * completes. A maximum of 1 or less completes on the first dismissal.
     */
    @Override
    public void onSecondaryNotificationDismissed() {
        final PreferenceStore preferenceStore = Prefs.getPreferenceStore();
        final int numberOfNotificationShows =
                preferenceStore.getInt("com.ironsource.appmanager.PREF_NUMBER_OF_NOTIFICATIONS_SHOWN", 0) + 1;
        preferenceStore.putInt("com.ironsource.appmanager.PREF_NUMBER_OF_NOTIFICATIONS_SHOWN", numberOfNotificationShows);

        final APEAPIManager apiConfig = APEAPIManager.INSTANCE;
        final RemoteConfig feeds = apiConfig.getFeeds();
        final int notificationCount = feeds.get(OobeSettings.ConfigKeys.SECONDARY_OOBE_NOTIFICATION_MAX_SHOWS);

        if (numberOfNotificationShows >= notificationCount) {
            // completion reason: notification dismissed
            PostOOBEFlowRegistry.getInstance().completeFlow(9);
        } else {
            // reschedule an alarm for the next action
            final long notificationIntervalMills = feeds.get(OobeSettings.ConfigKeys.SECONDARY_OOBE_NOTIFICATION_DISPLAY_INTERVAL_MILLS);
            Logger.debug("postpone notification dismissed. secondaryOOBENotificationDisplayIntervalMills = " + notificationIntervalMills);
            // An interval of -1 in remote config means finish now instead of reminding again.
            if (notificationIntervalMills == -1) {
                Logger.debug("finishing oobe on notification dismissed");
                PostOOBEFlowRegistry.getInstance().completeFlow(9);
            } else {
                Logger.debug("postponing oobe by " + notificationIntervalMills + " mills");
                this.schedulePostponedAlarm(notificationIntervalMills);
            }
        }
    }

    /**
     * Works like onPrimaryFlowPostponed but leaves the launcher component alone and uses
     * SECONDARY_FLOW_POSTPONED_DELAY_MILLS.
     */
    @Override
    public void onSecondaryFlowPostponed() {
        Logger.logCall();
        if (isFlowCompleted()) {
            Logger.logException(new IllegalStateException("notifyPostOOBEPostponedFromSecondaryFlow should not be called if flow was already completed"));
        } else {
            this.schedulePostponedAlarm(APEAPIManager.INSTANCE.getFeeds().get(OobeSettings.ConfigKeys.SECONDARY_FLOW_POSTPONED_DELAY_MILLS));
        }
    }

    /**
     * USER_POSTPONED is persisted, so after a restart onPostOOBEResumed takes the
     * resumePostponedFlow path and shows the notification again.
     */
    @Override
    public void onUserQuit() {
        Logger.logCall();
        Logger.info("user has quit the flow.");
        Logger.debug("setting USER_POSTPONED state to handle device reboot");
        this.setState(EPersistentOOBEStates.USER_POSTPONED);
    }

    /**
     * A second call returns at once, so the first reason and timestamp are kept.
     */
    @Override
    public void completeFlow(int completionReason) {
        final Context context = MainApplication.getContext();

        if (isFlowCompleted())
            return; // no need to complete flow when it's already completed

        // Marking app selection complete also stops prepareOOBE from requesting the feed again.
        this.markAppSelectionComplete();


        // A reason code with no label gives a null label in this event.
        AnalyticsTracker.getInstance().reportFunnelEvent(new AnalyticsTracker.FunnelStep.FunnelStepBuilder("oobe - marked flow as completed").setLabel(getCompletionReason(completionReason)).build());

        // Turns off the launcher and dialog activities and both receivers, so neither a pending
        // delay broadcast nor a user-present event can restart the flow.
        this.disableComponents(context);

        // disable any future Alarms
        final PendingIntent pendingIntent = createPostponeIntent(PendingIntent.FLAG_NO_CREATE);

        if (pendingIntent != null) {
            Logger.debug("cancel scheduled oobe postpone alarm.");
            AlarmManager am = (AlarmManager) MainApplication.getContext().getSystemService(Context.ALARM_SERVICE);
            am.cancel(pendingIntent);
            pendingIntent.cancel();
        }
        Logger.info("completionReason: " + completionReason);
        Prefs.getPreferenceStore().putInt("com.ironsource.appmanager.PREF_COMPLETION_REASON", completionReason);
        Prefs.getPreferenceStore().putLong("com.ironsource.appmanager.PREF_OOBE_FLOW_COMPLETE_TIMESTAMP", System.currentTimeMillis());

        // The state is written last, after the reason and timestamp; isFlowCompleted stays false
        // until this point.
        this.setState(EPersistentOOBEStates.FLOW_COMPLETED);

    }


    @Override
    public void markAppSelectionComplete() {
        Logger.logCall();
        Prefs.getPreferenceStore().putBoolean("com.ironsource.PREF_IS_APP_SELECTION_COMPLETE", true);
    }

    /**
     * While USER_POSTPONED, it restores or fires the postpone notification. Otherwise
     * delaySecondaryFlowIfNeeded runs with isOnResume true and its result is ignored, so the only
     * effect is possibly arming a new delay broadcast.
     */
    @Override
    public void onPostOOBEResumed() {
        Logger.logCall();
        if (this.isFlowCompleted()) {
            // no need to resume when it's already completed
            return;
        }

        final boolean secondaryFlowDelayed = this.getState() == EPersistentOOBEStates.USER_POSTPONED;
        if (!secondaryFlowDelayed) {
            this.delaySecondaryFlowIfNeeded(/* fromResume = */true);
        } else {
            Logger.debug("user is postponed");
            this.resumePostponedFlow();
        }
    }

    @Override
    public Class getLauncherActivityClass() {
        return LauncherPostOOBEActivity.class;
    }

    @Override
    public Class getDialogActivityClass() {
        return DialogPostOOBEActivity.class;
    }

    /**
     * Starting the service shows the notification, and the USER_POSTPONED state makes a later
     * resume show it again.
     */
    @Override
    public void showPostponedNotification() {
        ShowSetupDeviceNotificationService.start(MainApplication.getContext());
        this.setState(EPersistentOOBEStates.USER_POSTPONED);
    }

    /**
     * Runs only when remote config enables the secondary flow. In that case
     * delaySecondaryFlowIfNeeded may postpone it by arming a broadcast; otherwise it is activated
     * now. When the flow is disabled, it is completed with reason 6 before the funnel event is
     * reported.
     */
    @Override
    public void startSecondaryFlow() {
        final boolean secondaryFlowEnabled =
                APEAPIManager.INSTANCE
                        .getFeeds().get(OobeSettings.ConfigKeys.POST_OOBE_SECONDARY_FLOW_ENABLED);
        if (secondaryFlowEnabled) {
            boolean shouldDelaySecondaryFlow = this.delaySecondaryFlowIfNeeded(false);
            Logger.info("shouldDelaySecondaryFlow = " + shouldDelaySecondaryFlow);
            if (!shouldDelaySecondaryFlow)
                activateSecondaryFlow();
        } else {
            Logger.info("secondary oobe flow disabled");
            // completion reason: secondary flow disabled
            this.completeFlow(6);
            AnalyticsTracker.getInstance().reportFunnelEvent(new AnalyticsTracker.FunnelStep.FunnelStepBuilder("background - preparation - finished with secondary flow disabled").build());
        }
    }

    /**
     * Either shows the notification now, which sets USER_POSTPONED, or resets to DEFAULT and
     * enables ShowDialogPostOOBEOnUserPresentReceiver so the dialog path can run.
     */
    public void activateSecondaryFlow() {
        final RemoteConfig feeds = APEAPIManager.INSTANCE.getFeeds();
        Logger.info("activating secondary flow");
        final boolean shouldShowScheduledNotificationPostOOBE =
                feeds.get(OobeSettings.ConfigKeys.POST_OOBE_SHOW_NOTIFICATION_WHEN_READY_ENABLED);
        if (shouldShowScheduledNotificationPostOOBE) {
            showPostponedNotification();
        } else {
            this.setState(EPersistentOOBEStates.DEFAULT);
            AppUtils.setComponentEnabled(MainApplication.getContext(), ShowDialogPostOOBEOnUserPresentReceiver.class, true);
        }
    }

    /**
     * Returns an unbuilt builder so callers can adjust it before build. The GUID and cache TTL are
     * read from remote config on each call, the limit is Integer.MAX_VALUE, and the headers are
     * tagged "post OOBE".
     */
    @Override
    public RequestConfig.Builder createFeedRequest() {
        final RemoteConfig remoteConfig = APEAPIManager.INSTANCE.getFeeds();
        return new RequestConfig.Builder(remoteConfig.get(OobeSettings.ConfigKeys.POST_OOBE_FEED_GUID), 0)
                .setPriority(1)
                .setLimit(Integer.MAX_VALUE)
                .setHandler(AppHelpers.HelperFactory.createApeApiHandler())
                .setCacheTtl(remoteConfig.get(OobeSettings.ConfigKeys.POST_OOBE_FEED_TTL_MILLS))
                .setHeaders(AppConfigs.createParams("post OOBE"));
    }

    @Override
    public void onDestroy(Context context) {
        // NOP
    }

    /**
     * Synchronized with setState, so a read waits until a concurrent write has also been
     * persisted.
     */
    protected synchronized EPersistentOOBEStates getState() {
        return state;
    }

    /**
     * Every transition goes through here: the new code is written to preferences and the state
     * name to the crash-report key.
     */
    protected synchronized void setState(EPersistentOOBEStates state) {
        Logger.debug("from:" + this.state + ", to:" + state);
        this.state = state;
        final int flowCompleteInt = this.state.getCode();
        Prefs.getPreferenceStore().putInt("com.ironsource.PREF_POST_OOBE_FLOW_STATE", flowCompleteInt);
        CrashlyticsKeyManager.getInstance().setString("FLOW - STATE", this.state.name());
    }

    /**
     * Reads the live remote flag on every call, so it follows config updates.
     */
    protected boolean isPrimaryFlowEnabled() {
        final APEAPIManager apiConfig = APEAPIManager.INSTANCE;
        return apiConfig.getFeeds().get(OobeSettings.ConfigKeys.POST_OOBE_PRIMARY_FLOW_ENABLED);
    }

    /**
     * Used both when the manifest disables the launcher and when the launcher may not show. With a
     * supported locale, it starts the secondary flow if launcher data is ready; otherwise it waits
     * in PENDING_DIALOG_ON_FEED_DOWNLOAD so that onFeedDownloadSuccess starts the flow later. An
     * unsupported locale completes the flow with reason 4.
     */
    protected void handlePrimaryFlowDisabled() {
        Logger.logCall();
        this.disableLauncherComponent(MainApplication.getContext());
        final boolean configurationSupported = LocaleHelper.isCurrentLocaleSupported();
        if (configurationSupported) {
            if (launcherDataReady) {
                Logger.info("not allowed to show launcher OOBE. launcher data is ready - activating secondary flow");
                this.startSecondaryFlow();
            } else {
                Logger.info("not allowed to show launcher OOBE. We are now pending OOBE dialog");
                this.setState(EPersistentOOBEStates.PENDING_DIALOG_ON_FEED_DOWNLOAD);
                AnalyticsTracker.getInstance().reportFunnelEvent(new AnalyticsTracker.FunnelStep.FunnelStepBuilder("oobe - launcher disabled due to not being ready").build());
            }

        } else {
            Logger.info("configuration not supported. finishing flow");
            // completion reason: locale not supported
            this.completeFlow(4);
        }
    }

    protected void disableComponents(Context context) {
        Logger.debug("disabling relevant components");
        this.disableLauncherComponent(context);
        this.disableDialogComponent(context);
        AppUtils.setComponentEnabled(context, ShowDialogPostOOBEOnUserPresentReceiver.class, false /*disable*/);
        AppUtils.setComponentEnabled(context, SecondaryFlowActivationReceiver.class, false /*disable*/);
    }

    protected boolean isLauncherDataReady() {
        return launcherDataReady;
    }

    /**
     * Only prefetches the feed's images here; subclasses can override it.
     */
    protected void applyFlowConfig(ProductFeed feed) {
        AppImagePrefetcher.prefetchFeedImages(feed);
    }

    /**
     * Called from the prepareOOBE listener; only in PENDING_DIALOG_ON_FEED_DOWNLOAD does it move
     * on to startSecondaryFlow.
     */
    protected void onFeedDownloadSuccess() {
        Prefs.getPreferenceStore().putBoolean("com.ironsource.appmanager.PREF_FEED_DOWNLOADED_SUCCESSFULLY", true);
        final boolean pendingDialogPostOOBE =
                this.getState() == EPersistentOOBEStates.PENDING_DIALOG_ON_FEED_DOWNLOAD;
        Logger.debug("pendingDialogPostOOBE:" + pendingDialogPostOOBE);
        if (pendingDialogPostOOBE)
            this.startSecondaryFlow();
    }

    protected void onPreparationStarted() {
    }

    /**
     * Restores the postpone notification from the stored absolute time, since AlarmManager alarms
     * do not survive a reboot. A stored 0 means no time is set, so the notification shows now. A
     * time already passed is cleared and the notification shows. Otherwise the alarm is set again
     * for the remaining delay. Example: stored time 1,000,300,000 and now 1,000,000,000 give
     * 300,000 ms, which schedulePostponedAlarm adds back to the current time to reach the same
     * moment.
     */
    private void resumePostponedFlow() {
        Logger.debug("checking if we have scheduled a postponed alarm that still did not took place.");
        final long timeToPostponeMills =
                Prefs.getPreferenceStore().getLong(
                        "com.ironsource.appmanager.PREF_POSTPONE_ALARM_SCHEDULED_TIME", 0);
        final boolean forceTriggerPostpone = timeToPostponeMills != 0;
        if (forceTriggerPostpone) {
            final long now = System.currentTimeMillis();
            if (now >= timeToPostponeMills) {
                Logger.debug("Alarm time is passed while the device was turned off, so showing the postponed notification immediately");
                // notification should be shown already
                // set the postponed time to 0 so that next reboot wont be affected and
                // show the notification
                Prefs.getPreferenceStore().putLong("com.ironsource.appmanager.PREF_POSTPONE_ALARM_SCHEDULED_TIME", 0);
                this.showPostponedNotification();
            } else {
                Logger.debug("desired postpone time did not yet passed. re-scheduling the alarm to the original postponed desired time");
                this.schedulePostponedAlarm(timeToPostponeMills - now);
            }
        } else {
            Logger.debug("state is USER_POSTPONED and secondaryFlowPostponedAlarmTriggeredAtMills = 0, meaning we should show the notification immediately.");
            // show a notification to the user
            this.showPostponedNotification();
        }
    }

    /**
     * delay secondary post oobe flow
     *
     * @return true if oobe should be delayed, false to activate the secondary postOOBE flow
     */
    private boolean delaySecondaryFlowIfNeeded(boolean isOnResume) {
        // Returns true when the secondary flow must wait. A stored postpone time is honoured
        // outside a resume, or on resume after the delay broadcast has fired. On a resume before
        // that, the stored time is ignored and a fresh delay may be armed. A new delay is armed
        // when the max delay is positive, or when the primary flow is disabled and the
        // notification delay is positive.
        Logger.logCall();
        if (isFlowCompleted()) {
            return false;
        }
        // A value of -1 means no locally stored override, so the remote
        // SECONDARY_OOBE_MAX_DELAY_MILLS is used instead.
        final long secondaryOOBEMaxDelayMills =
                Prefs.getPreferenceStore().getLong("com.ironsource.PREF_SECONDARY_OOBE_MAX_DELAY_MILLS", -1);
        final boolean isPrimaryFlowEnabled = this.isPrimaryFlowEnabled();
        final APEAPIManager apiConfig = APEAPIManager.INSTANCE;
        final long notificationDelayMillis =
                apiConfig.getFeeds().get(OobeSettings.ConfigKeys.POST_OOBE_PRIMARY_FLOW_DISABLED_SECONDARY_FLOW_DELAY_MILLS);
        final long postponeTime =
                Prefs.getPreferenceStore().getLong("com.ironsource.appmanager.PREF_POSTPONE_TIME", 0);
        final boolean alarmScheduled = postponeTime != 0;
        final boolean isDelayedSecondaryFlowAlarmTriggered = Prefs.getPreferenceStore().getBoolean("com.ironsource.appmanager.PREF_IS_DELAYED_SECONDARY_FLOW_ALARM_TRIGGERED", false);

        final boolean shouldDelaySecondaryFlow;
        final boolean shouldScheduleNewAlarm;

        final RemoteConfig feeds = apiConfig.getFeeds();
        final long secondaryOOBEInstallMaxDelayMills;

        if (secondaryOOBEMaxDelayMills == -1) {
            secondaryOOBEInstallMaxDelayMills = feeds.get(OobeSettings.ConfigKeys.SECONDARY_OOBE_MAX_DELAY_MILLS);
        } else {
            secondaryOOBEInstallMaxDelayMills = secondaryOOBEMaxDelayMills;
        }
        // Example: with a stored time of 1,000,600,000 and now at 1,000,000,000, the flow keeps
        // waiting and no new alarm is armed. Once now reaches the stored time, the flow proceeds.
        if (alarmScheduled && (!isOnResume || isDelayedSecondaryFlowAlarmTriggered)) {
            final long now = System.currentTimeMillis();
            if (postponeTime > now) {
                shouldScheduleNewAlarm = false;
                shouldDelaySecondaryFlow = true;
                Logger.debug("timeToPostpone = " + new Date(postponeTime) + " not passed yet.");
            } else {
                // time to start secondary oobe
                shouldDelaySecondaryFlow = false;
                shouldScheduleNewAlarm = false;
            }
        } else {
            if (secondaryOOBEInstallMaxDelayMills > 0) {
                Logger.debug("secondaryOOBEMaxDelayMills = " + secondaryOOBEInstallMaxDelayMills);
                shouldDelaySecondaryFlow = true;
                shouldScheduleNewAlarm = true;
            } else if (!isPrimaryFlowEnabled && notificationDelayMillis > 0) {
                Logger.debug("notificationDelayMillis = " + notificationDelayMillis);
                shouldDelaySecondaryFlow = true;
                shouldScheduleNewAlarm = true;
            } else {
                shouldDelaySecondaryFlow = false;
                shouldScheduleNewAlarm = false;
            }
        }

        // A positive max delay wins and is randomized over [0, max); otherwise the notification
        // delay applies exactly. Example: a max of 3,600,000 picks a moment anywhere in the next
        // hour, while a max of 0 with the primary flow disabled and a notification delay of
        // 600,000 schedules now + 600,000. The time is stored before the broadcast is armed, so
        // later calls compare against it.
        if (shouldScheduleNewAlarm) {
            // the max delay is randomized, the notification delay is applied as is
            final boolean randomizeDelay = secondaryOOBEInstallMaxDelayMills > 0;
            long postponedTime = this.computePostponeTime(randomizeDelay ? secondaryOOBEInstallMaxDelayMills : notificationDelayMillis, randomizeDelay);
            Prefs.getPreferenceStore().putLong("com.ironsource.appmanager.PREF_POSTPONE_TIME", postponedTime);
            final SparseArray<String> extras = new SparseArray<>();
            // Extra key 10 carries the chosen absolute time in milliseconds as a string.
            extras.put(10, String.valueOf(postponedTime));
            AnalyticsTracker.getInstance().reportFunnelEvent(new AnalyticsTracker.FunnelStep.FunnelStepBuilder("background - preparation - postponed, delayed by config").setExtras(extras).build());
            this.scheduleSecondaryFlowBroadcast(postponedTime);
        }

        return shouldDelaySecondaryFlow;
    }

    /**
     * Returns an absolute epoch-millisecond time, not a delay; when randomizeDelay is false the
     * parameter is added unchanged.
     */
    private long computePostponeTime(long notificationDelayMillis, boolean randomizeDelay) {
        final long postponedTime;
        if (!randomizeDelay) {
            postponedTime = System.currentTimeMillis() + notificationDelayMillis;
        } else {
            final Random random = new Random();
            final long randomDelay = nextRandomLong(random, notificationDelayMillis);
            Logger.debug("random delay = " + randomDelay);
            postponedTime = randomDelay + System.currentTimeMillis();
        }
        Logger.debug("postpone until = " + new Date(postponedTime));
        return postponedTime;
    }

    /**
     * Draws a uniform value in [0, bound); bound must be positive, since r % 0 throws
     * ArithmeticException. Shifting left and then unsigned right clears the sign bit, so r lies in
     * [0, 2^63). The loop rejects r in the last incomplete block of width m at the top of that
     * range, detected when r - q + (m - 1) overflows to negative; that block would otherwise
     * favour small remainders. Example: bound 10 and r 57 give 7.
     */
    private long nextRandomLong(Random random, long bound) {
        // will be in [0,m) and uniformly distributed
        long r = random.nextLong() << 1 >>> 1;
        long m = bound;
        long q = r % m;
        while (r - q + (m - 1) < 0) {
            r = random.nextLong() << 1 >>> 1;
            q = r % m;
        }
        return q;
    }

    /**
     * Maps reason codes to funnel labels; a code with no case, such as 0, yields null. The codes
     * passed to completeFlow in this class are 4, 5, 6, 7 and 9.
     */
    private String getCompletionReason(int reason) {
        String label = null;
        switch (reason) {
            case 2:
                label = "disabled in remote config";
                break;
            case 3:
                label = "accessibility not supported";
                break;
            case 1:
                label = "oobe finished";
                break;
            case 5:
                label = "oobe skipped";
                break;
            case 10:
                label = "aborted by user";
                break;
            case 4:
                label = "locale not supported";
                break;
            case 6:
                label = "secondary flow disabled";
                break;
            case 9:
                label = "notification dismissed";
                break;
            case 8:
                label = "missing install packages permission";
                break;
            case 7:
                label = "disabling app found";
                break;
        }
        return label;
    }

    /**
     * Uses getLauncherActivityClass, so a subclass that returns another class disables that class
     * instead.
     */
    private void disableLauncherComponent(Context context) {
        Logger.logCall();
        AppUtils.setComponentEnabled(context, this.getLauncherActivityClass(), false /* disable */);
    }

    private void disableDialogComponent(Context context) {
        Logger.logCall();
        AppUtils.setComponentEnabled(context, this.getDialogActivityClass(), false /*disable*/);
    }

    /**
     * Only the preference changes here. When launcherFirstDisplay is true it stores false;
     * otherwise it reports a UI event for a repeated display.
     */
    private void recordLauncherFirstDisplay() {
        Logger.logCall();
        if (launcherFirstDisplay) {
            Logger.debug("Launcher activity first display");
            // Launcher activity was displayed for the first time, remember it in prefs.
            Prefs.getPreferenceStore().putBoolean("com.ironsource.PREF_IS_LAUNCHER_ACTIVITY_FIRST_DISPLAY", false);
        } else {
            Logger.debug("Launcher activity displayed more than once");
            AnalyticsTracker.getInstance().reportUiEvent("launcher activity displayed twice", null);
        }
    }

    /**
     * Returns the pending intent for the ShowSetupDeviceNotificationService started by the postpone alarm.
     * Can be used to schedule or cancel that alarm.
     *
     * @param flag the PendingIntent flags to use.
     */
    private PendingIntent createPostponeIntent(int flag) {
        final Context context = MainApplication.getContext();
        final Intent intent = new Intent(context, ShowSetupDeviceNotificationService.class);
        intent.putExtra("com.ironsource.appmanager.EXTRA_FROM_POSTPONED_ALARM", true);
        // Request code 1 with this exact intent identifies the postpone alarm, so scheduling and
        // cancelling must both build it here to match.
        return PendingIntent.getService(context, 1, intent, flag);
    }

    /**
     * Sets USER_POSTPONED first so a restart resumes through resumePostponedFlow, then stores the
     * absolute trigger time that method reads. FLAG_UPDATE_CURRENT reuses the one PendingIntent,
     * so AlarmManager replaces any earlier postpone alarm rather than adding another.
     */
    @SuppressWarnings("MissingPermission")
    private void schedulePostponedAlarm(long notificationDelayMillis
    ) {
        Logger.logCall();
        // set the flow state to USER_POSTPONED so that we can resume this one.
        this.setState(EPersistentOOBEStates.USER_POSTPONED);
        final Context context = MainApplication.getContext();
        final Intent intent = new Intent(context, ShowSetupDeviceNotificationService.class);
        intent.putExtra("com.ironsource.appmanager.EXTRA_FROM_POSTPONED_ALARM", true);
        PendingIntent pendingIntent = createPostponeIntent(PendingIntent.FLAG_UPDATE_CURRENT);
        Logger.debug("delay in millis: " + notificationDelayMillis);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final long timeToPostponeMills = System.currentTimeMillis() + notificationDelayMillis;
        Prefs.getPreferenceStore().putLong("com.ironsource.appmanager.PREF_POSTPONE_ALARM_SCHEDULED_TIME", timeToPostponeMills);
        am.set(AlarmManager.RTC_WAKEUP, timeToPostponeMills, pendingIntent);
    }

    /**
     * Request code 4 keeps this broadcast apart from the postpone service alarm, and re-arming
     * replaces the previous delay broadcast. timeToPostpone is an absolute epoch time for
     * RTC_WAKEUP.
     */
    private void scheduleSecondaryFlowBroadcast(long timeToPostpone) {
        final Context context = MainApplication.getContext();
        final Intent intent = new Intent(context, SecondaryFlowActivationReceiver.class);
        int requestCode = 4;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, timeToPostpone, pendingIntent);
    }

    /**
     * The codes are what preferences store, so changing one would stop fromCode from matching
     * saved states.
     */
    public enum EPersistentOOBEStates {
        DEFAULT(0), FLOW_COMPLETED(10), USER_POSTPONED(20), PENDING_DIALOG_ON_FEED_DOWNLOAD(30);

        private int code;

        EPersistentOOBEStates(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @SuppressWarnings("WeakerAccess")
        private static EPersistentOOBEStates fromCode(int code) {
            for (EPersistentOOBEStates flow : values()) {
                if (flow.code == code)
                    return flow;
            }
            return null;
        }
    }

    /**
     * Fired by scheduleSecondaryFlowBroadcast when the delay ends. The triggered flag is set
     * before the completion check, so a later delaySecondaryFlowIfNeeded on resume honours the
     * stored postpone time. startSecondaryFlow then runs the delay check again against that stored
     * time.
     */
    public static class SecondaryFlowActivationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            AnalyticsTracker.getInstance().reportTechnicalEvent("broadcast onReceive()", SecondaryFlowActivationReceiver.class.getSimpleName());
            Prefs.getPreferenceStore().putBoolean("com.ironsource.appmanager.PREF_IS_DELAYED_SECONDARY_FLOW_ALARM_TRIGGERED", true);
            final PostOOBEFlow postOOBEHelper = PostOOBEFlowRegistry.getInstance();
            // exit this function if the flow was already completed
            if (PostOOBEFlowRegistry.getInstance().isFlowCompleted())
                return;

            AnalyticsTracker.getInstance().reportFunnelEvent(new AnalyticsTracker.FunnelStep.FunnelStepBuilder("background - preparation - resumed after delay").build());
            postOOBEHelper.startSecondaryFlow();
        }
    }

}
