package com.ironsource.appmanager.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ironsource.appmanager.app.AppPreparationManager;

/**
 * Runs the app's preparation again (after boot, and when RetryScheduler retries a failed one). The
 * preparation runs on the main thread, as at app start.
 */
public class PrepareAppService extends Service {

    public static void start(Context context) {
        context.startService(new Intent(context, PrepareAppService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppPreparationManager.getInstance().startPreparation();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
