/*
 * Declares the callbacks and queries through which the app drives the post-OOBE flow, from feed
 * preparation and launcher lifecycle through postponement to completion. DefaultPostOOBEFlowHelper
 * implements it, and PostOOBEFlowRegistry hands out one shared, lazily created instance.
 */
package com.ironsource.appmanager.postoobe;

import android.content.Context;
import android.os.Bundle;

import com.ironsource.apeapi.api.ApiConfig;
import com.ironsource.apeapi.api.request.RequestConfig;
import com.ironsource.apeapi.internal.callbacks.ResultListener;

public interface PostOOBEFlow {
    abstract class FlowStarter {
        @SuppressWarnings("UnusedParameters")
        public abstract void onSkip(Context context);
    }

    boolean shouldShowPrimaryFlow();

    boolean isFlowCompleted();

    void onFeedDownloaded();

    /**
     * In DefaultPostOOBEFlowHelper this returns true only when a feed request was issued, and the
     * callback may be null.
     */
    boolean prepareOOBE(ResultListener<ApiConfig, String> callback);

    /**
     * Launcher data has been loaded successfully.
     */
    void onLauncherDataReady();

    void onLauncherRestored(Bundle savedInstanceSate, boolean recordFirstDisplay);

    void onLauncherCreated(Context context, boolean isShowingLauncherPostOOBEAllowed);

    /**
     * Completes the post OOBE flow as skipped.
     */
    void skipFlow(Context context);

    void onPrimaryFlowPostponed();

    void onSecondaryNotificationDismissed();

    void onSecondaryFlowPostponed();

    void onUserQuit();

    /**
     * @param completionReason reason code, reported with the completion event
     */
    void completeFlow(int completionReason);

    void markAppSelectionComplete();

    void onPostOOBEResumed();

    /**
     * The flow enables and disables these activity classes as Android components.
     */
    Class getLauncherActivityClass();

    Class getDialogActivityClass();

    void showPostponedNotification();

    void startSecondaryFlow();

    RequestConfig.Builder createFeedRequest();

    void onDestroy(Context context);
}
