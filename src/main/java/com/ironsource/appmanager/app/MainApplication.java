/*
 * Stores the application context and a main-thread Handler in static fields during onCreate, then
 * starts app preparation; both getters return null before onCreate runs.
 */
package com.ironsource.appmanager.app;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

public class MainApplication extends Application {

    private static Context context;
    private static Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        handler = new Handler();
        AppPreparationManager.getInstance().startPreparation();
    }

    public static Context getContext() {
        return context;
    }

    public static Handler getHandler() {
        return handler;
    }
}
