package com.ironsource.appmanager.services;

import static com.ironsource.appmanager.logging.Logger.logCall;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.app.AppHelpers;
import com.ironsource.appmanager.app.MainApplication;
import com.ironsource.appmanager.utils.Prefs;
import com.ironsource.appmanager.offers.APKOfferQueueManagerIntentService;

/**
 * IntentService handling daily tasks, helps to run tasks on assigned time intervals triggered by
 * the system's AlarmManager, regardless of the app's life-cycle.
 */
public class DailyAppTasksIntentService extends IntentService {

    public DailyAppTasksIntentService() {
        super(DailyAppTasksIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        logCall();

        // Order: play offer launch check, promotion check, offer queue check, then one "active"
        // event for each alarm firing.
        runDailyTasks();

        PromoteOfferLaunchNotificationIntentService.startPromotionCheck(MainApplication.getContext());

        APKOfferQueueManagerIntentService.startQueueCheck();

        AnalyticsTracker.getInstance().reportUserEvent("active", "daily task");
    }

    /**
     * Schedules this service if it wasn't scheduled previously
     */
    public static void scheduleIfNeeded(Context context) {
        logCall();
        // A stored flag makes this a one-time schedule. Every later call, including in a new
        // process, does nothing even if the alarm itself is gone.
        if (!Prefs.getInstance().getBoolean("com.ironsource.appmanager.PREF_SERVICE_ALREADY_SCHEDULED", false)) {
            Prefs.getInstance().putBoolean("com.ironsource.appmanager.PREF_SERVICE_ALREADY_SCHEDULED", true);
            scheduleAlarm();
        }
    }

    /**
     * Sets the service to be called for every 12 hrs
     */
    public static void scheduleAlarm() {
        logCall();
        Context context = MainApplication.getContext();
        Intent intent = new Intent(context, DailyAppTasksIntentService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
        // calling this again replaces the existing alarm rather than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);

        // 12 × 3,600,000 ms = 43,200,000 ms between runs.
        long interval = 12 * AlarmManager.INTERVAL_HOUR;

        // The start time is now, so the first run comes almost at once. Inexact repeating lets the
        // system shift later runs, and RTC_WAKEUP wakes the device for them.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis(), interval, pendingIntent);
    }

    /**
     * Runs tasks taken care of daily, daily/periodicity is managed by the system's AlarmManager.
     */
    private void runDailyTasks() {
        // check for play offer launches
        AppHelpers.PlayOfferLaunchChecker.checkPlayOfferLaunches(this);
    }
}
