/*
 * Shows the post-setup "set up device" notification only while no client is bound, and removes it
 * while one is bound. onStartCommand either uses the feed cached in a static field or requests a
 * new one through a self-removing listener. Binding sets the bound flag and cancels the
 * notification. Unbinding either stops the service, when the flow is complete or an alarm is
 * pending, or records the quit and restarts the service so the notification reappears. bound is
 * checked again in both asynchronous callbacks, because a client may bind while the feed request
 * or the notification callback is still pending.
 */
package com.ironsource.appmanager.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.apeapi.api.ApiConfig;
import com.ironsource.apeapi.api.FeedManager;
import com.ironsource.apeapi.api.request.RequestConfig;
import com.ironsource.apeapi.internal.callback.ResultCallback;
import com.ironsource.apeapi.model.ProductFeed;
import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.app.AppHelpers;
import com.ironsource.appmanager.app.MainApplication;
import com.ironsource.appmanager.utils.Prefs;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.oobe.OobeSettings.ConfigKeys;
import com.ironsource.appmanager.postoobe.PostOOBEFlowRegistry;
import com.ironsource.appmanager.receivers.NotificationDeletedReceiver;

public class ShowSetupDeviceNotificationService extends Service {

    /**
     * An empty binder: binding only signals that a client is present and exposes no methods.
     */
    public class LocalBinder extends Binder {
    }

    private final IBinder binder = new LocalBinder();
    private boolean bound = false;
    /**
     * The field is static, so a feed fetched once is reused by later instances in the same process
     * without another request.
     */
    private static ApiConfig feed;

    /**
     * Both outcomes remove the listener, so it handles at most one result per registration.
     */
    private FeedManager.FeedListener feedListener = new FeedManager.FeedListener() {
        @Override
        public void onSuccess(ApiConfig feedConfig) {
            APEAPIManager.INSTANCE.getApps().removeListener(feedListener);
            feed = feedConfig;
            showSetupNotification();
        }

        @Override
        public void onError(String error) {
            APEAPIManager.INSTANCE.getApps().removeListener(feedListener);
            AnalyticsTracker.getInstance().reportError(new AnalyticsTracker.ErrorInfo("failed to get feed", error, "flow post OOBE"));
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logCall();

        // The intent is null when the system restarts a sticky service, which is treated as not
        // started by the alarm.
        boolean shouldShowNotificationEvenIfActivityIsAlive = intent == null ? false
                : intent.getBooleanExtra("com.ironsource.appmanager.EXTRA_FROM_POSTPONED_ALARM", false);

        if (shouldShowNotificationEvenIfActivityIsAlive) {
            Logger.debug("intent started by the AlarmManager. clearing the pref which indicating that we have scheduled an alarm");
            // Resetting the stored time to 0 marks the alarm as consumed. The bound check below
            // still applies whatever this extra holds.
            Prefs.getInstance().putLong("com.ironsource.appmanager.PREF_POSTPONE_ALARM_SCHEDULED_TIME", 0L);
        }

        if (!bound) { // if we are bound (activity is running) we don't have to show the notification
            if (feed == null) {
                // The listener is added before the request so a fast result is not missed.
                APEAPIManager.INSTANCE.getApps().addListener(0, feedListener);
                RequestConfig config = PostOOBEFlowRegistry.getInstance().createFeedRequest().build();
                APEAPIManager.INSTANCE.getApps().requestFeed(config);
            } else {
                showSetupNotification();
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, which gives the
        // null-intent case above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.logCall();
        bound = true;
        cancelNotification();
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Logger.logCall();
        cancelNotification();
        // onRebind is delivered only because onUnbind returns true.
        bound = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.logCall();
        bound = false;

        // A pending alarm will start the service again later, so it can stop now. Otherwise
        // start() re-enters onStartCommand with bound false, which shows the notification.
        if (PostOOBEFlowRegistry.getInstance().isFlowCompleted() || isAlarmScheduled()) {
            stopSelf();
        } else {
            PostOOBEFlowRegistry.getInstance().onUserQuit();
            start(MainApplication.getContext());
        }

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logCall();
        bound = false;
        // Removing the listener keeps a late feed result from reaching a destroyed service.
        APEAPIManager.INSTANCE.getApps().removeListener(feedListener);
    }

    public static void start(Context context) {
        Logger.logCall();
        Intent intent = new Intent(context, ShowSetupDeviceNotificationService.class);
        context.startService(intent);
    }

    private boolean isAlarmScheduled() {
        Context context = MainApplication.getContext();
        Intent intentRunningService = new Intent(context, ShowSetupDeviceNotificationService.class);
        int requestCode = 1;
        // The lookup finds only a PendingIntent created with request code 1 for this same service
        // intent; any other alarm is not detected.
        int alarmIntentFlags = PendingIntent.FLAG_NO_CREATE;    // only look for an existing PendingIntent
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intentRunningService, alarmIntentFlags);

        return pendingIntent != null;
    }

    private void showSetupNotification() {
        Logger.logCall();

        if (bound) {
            return; // if we are bound (activity is running) we don't have to show the notification
        }

        final Context context = MainApplication.getContext();
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        AppHelpers.PostponedNotification.showNotification(
                context,
                builder,
                feed == null ? new ProductFeed() : feed.getFeedsConfig(),
                new ResultCallback<Void>() {
                    @Override
                    public void onResult(Void result) {
                        Logger.logCall();

                        // A client may have bound while showNotification was working, so bound is
                        // checked again before posting.
                        if (!bound) {

                            // An interval of 0 makes the notification ongoing, so the user cannot
                            // swipe it away. Any other value allows swiping, which fires the
                            // delete intent below.
                            boolean notificationDisplayIntervalZero = APEAPIManager.INSTANCE.getFeeds().getValue(ConfigKeys.SECONDARY_OOBE_NOTIFICATION_DISPLAY_INTERVAL_MILLS) == 0L;

                            builder.setOngoing(notificationDisplayIntervalZero);
                            builder.setOnlyAlertOnce(true);

                            builder.setAutoCancel(true);
                            Intent broadcastDeleteIntent = new Intent(MainApplication.getContext(), NotificationDeletedReceiver.class);
                            // Dismissing the notification sends a broadcast to
                            // NotificationDeletedReceiver (request code 6).
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(MainApplication.getContext(), 6, broadcastDeleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            builder.setDeleteIntent(pendingIntent);

                            Logger.debug("should restart task = " + false);

                            // prepare the tap action
                            Intent notificationPressedIntent = new Intent(context, PostOOBEFlowRegistry.getInstance().getDialogActivityClass());
                            notificationPressedIntent.putExtra("com.ironsource.appmanager.EXTRA_FROM_NOTIFICATION", true);
                            notificationPressedIntent.putExtra("com.ironsource.appmanager.EXTRA_ENABLE_POSTPONED_NOTIFICATION_BINDING", true);

                            // A tap opens the registry's dialog activity with both flags set
                            // (request code 5). FLAG_UPDATE_CURRENT refreshes the extras on an
                            // existing intent.
                            PendingIntent pressedNotificationIntent = PendingIntent.getActivity(MainApplication.getContext(), 5, notificationPressedIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            builder.setContentIntent(pressedNotificationIntent);
                            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                            // The same id 1 is used by cancelNotification, so bind and rebind
                            // remove exactly this notification.
                            int uniqueId = 1;

                            manager.notify(uniqueId, builder.build());

                            AppHelpers.PostponedNotification.logNotificationShown();

                            // The service stops only after posting. When a client is bound it
                            // keeps running until it is unbound.
                            stopSelf();
                        }
                    }
                });
    }

    private void cancelNotification() {
        Logger.logCall();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int uniqueId = 1;
        manager.cancel(uniqueId);

        // Removing the listener here also stops a pending feed result from posting a notification
        // while a client is bound.
        APEAPIManager.INSTANCE.getApps().removeListener(feedListener);
    }

}
