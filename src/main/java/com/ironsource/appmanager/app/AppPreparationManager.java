package com.ironsource.appmanager.app;

/**
 * Prepares the app when MainApplication starts. The preparation steps are added with the
 * app-start work; until then this only lets MainApplication, and the classes that read its
 * context, compile and run.
 */
public class AppPreparationManager {

    private static final AppPreparationManager INSTANCE = new AppPreparationManager();

    public static AppPreparationManager getInstance() {
        return INSTANCE;
    }

    public void startPreparation() {
    }
}
