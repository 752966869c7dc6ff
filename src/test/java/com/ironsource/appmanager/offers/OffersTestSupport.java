package com.ironsource.appmanager.offers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.apeapi.model.App;
import com.ironsource.appmanager.app.MainApplication;
import com.ironsource.appmanager.app.StartHost;
import com.ironsource.appmanager.offers.database.managers.DirectDownloadManager;
import com.ironsource.appmanager.offers.database.managers.ORMliteDatabaseManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * What the offers tests share: the app as its start leaves it for the offers, the offers' apps on
 * the stub server, and the services the app starts run as Android delivers them.
 */
final class OffersTestSupport {

    private static final String INSTALL_RESULT = "com.ironsource.appmanager.ACTION_INSTALL_RESULT";

    private OffersTestSupport() {
    }

    /** The app on a plain Application, with the feed client on the stub server and the offers' databases. */
    static void setUpApp(Application app, StubServer server) {
        // What MainApplication.onCreate sets; the test runs on a plain Application.
        ReflectionHelpers.setStaticField(MainApplication.class, "context", app);
        // As the host does: the feed client with the config it reads, here from the stub server.
        // (Unlike StartHost.startFeedClient, the process's id fetcher is kept.)
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[0];
        ReflectionHelpers.setField(APEAPIManager.INSTANCE, "initialized", false);
        APEAPIManager.INSTANCE.init(new APEAPIManager.ManagerConfig.Builder(
                app, "client-id", "client-token", server.baseUrl(), "access-token").build());
        StartHost.installDownloadProvider(app);
        // As app start does: the ORMLite helper first, then the download manager over it.
        ORMliteDatabaseManager.getInstance().resetManager(app);
        ORMliteDatabaseManager.getInstance().init(app);
        DirectDownloadManager.getsInstance().resetManager(app);
        DirectDownloadManager.getsInstance().init(app);
    }

    /** An "apk" app's details, its APK, click and tracking URLs on the stub server. */
    static App.AppDetails details(StubServer server, String packageName) {
        final String name = packageName.substring(packageName.lastIndexOf('.') + 1);
        return new App.AppDetails(packageName, name, 1000L, false, "mc", server.baseUrl() + "/offers/icon.png", 1L,
                server.baseUrl() + "/offers/apk/" + name + ".apk", server.baseUrl() + "/offers/click?p=" + name,
                server.baseUrl() + "/offers/track?p=" + name, null, null, "apk", null, null);
    }

    /**
     * Runs the services the app started, in order, until none is left. Stops at the package
     * installer's answer, which Robolectric sends without a status, and returns it so the test
     * gives the status the platform would.
     */
    static Intent runStartedServices(Application app) {
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (INSTALL_RESULT.equals(intent.getAction()) && !intent.hasExtra(PackageInstaller.EXTRA_STATUS)) {
                return intent;
            }
            runService(intent);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static void runService(Intent intent) {
        try {
            final Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
    }
}
