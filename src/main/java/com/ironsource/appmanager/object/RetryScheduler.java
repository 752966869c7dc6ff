/*
 * Drives retries of PrepareAppService after errors, using a growing delay. Each onError call reads
 * a persisted index into RETRY_INTERVALS_MS, advances it, sets a wake-up alarm for that delay and
 * saves the new index. onDismiss cancels the pending alarm and resets the index to 0. The index
 * lives in preferences, so it is shared across instances.
 */
package com.ironsource.appmanager.object;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ironsource.appmanager.app.MainApplication;
import com.ironsource.appmanager.listing.DismissListener;
import com.ironsource.appmanager.utils.Prefs;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.oldcommons.ReadyCallbackManager;
import com.ironsource.appmanager.preferences.PreferenceStore;
import com.ironsource.appmanager.services.PrepareAppService;

/**
 * Schedules retries of {@link PrepareAppService} with growing intervals after an error.
 */
public class RetryScheduler implements DismissListener {

    /**
     * Index 0 is never used as a delay because the index is incremented before use, so the retries
     * wait 3, 5, 10 and then 30 seconds: four in total.
     */
    private static final long[] RETRY_INTERVALS_MS = {0, 3000, 5000, 10000, 30000}; // 0, 3s, 5s, 10s, 30s

    @Override
    public void onError(ReadyCallbackManager.ManagerError managerError) {
        Logger.logCall();
        PreferenceStore store = Prefs.getStore();
        int intervalPosition = store.getInt("com.ironsource.appmanager.KEY_CURRENT_INTERVAL_POSITION", 0);
        // Stored index 4 (the last slot) ends retrying; e.g. stored 0 becomes 1 and schedules 3000
        // ms.
        if (intervalPosition < RETRY_INTERVALS_MS.length - 1) {
            ++intervalPosition;
            scheduleAlarm(RETRY_INTERVALS_MS[intervalPosition]);
            store.putInt("com.ironsource.appmanager.KEY_CURRENT_INTERVAL_POSITION", intervalPosition);
        } else {
            Logger.debug("Reached max interval without success - Retrying stopped");
        }
    }

    @Override
    public void onDismiss() {
        Logger.logCall();
        cancelAlarm();
        resetInterval();
    }

    private void resetInterval() {
        Logger.logCall();
        Prefs.getStore().putInt("com.ironsource.appmanager.KEY_CURRENT_INTERVAL_POSITION", 0);
    }

    private void cancelAlarm() {
        Logger.logCall();
        PendingIntent pendingIntent = createPendingIntent(MainApplication.getContext());
        pendingIntent.cancel();
    }

    private void scheduleAlarm(long time) {
        Logger.debug("will wake up the app to retry again in " + time / 1000 + " seconds from now");
        Context context = MainApplication.getContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        PendingIntent retryServiceIntent = createPendingIntent(context);

        // Schedule the alarm, wakes up the device for the service
        alarmManager.set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + time, retryServiceIntent);
    }

    private PendingIntent createPendingIntent(Context context) {
        Intent startServiceIntent = new Intent(context, PrepareAppService.class);
        // The same request code and intent always yield the same PendingIntent, so cancelAlarm
        // cancels the one scheduleAlarm set. FLAG_UPDATE_CURRENT reuses any existing
        // PendingIntent, so a new schedule replaces the earlier alarm.
        return PendingIntent.getService(
                context, 2, startServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
