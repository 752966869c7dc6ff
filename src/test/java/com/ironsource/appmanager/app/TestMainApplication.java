package com.ironsource.appmanager.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.apeapi.internal.identity.IdFetcher;
import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.app.promotion.PromotionManager;
import com.ironsource.appmanager.offers.database.managers.DirectDownloadManager;
import com.ironsource.appmanager.offers.database.managers.ORMliteDatabaseManager;
import com.ironsource.appmanager.postoobe.PostOOBEFlowRegistry;
import com.ironsource.appmanager.services.ShowSetupDeviceNotificationService;
import com.ironsource.appmanager.utils.ThemeUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.ironsource.aura.engage.sdk.AuraEngage;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.List;

/**
 * MainApplication as a device starts it, which Robolectric uses in place of the manifest's
 * MainApplication for every test that names no other application ("Test" + its name). It does the
 * device's part first: the app is signed (the feed client reads its certificates) and installed as
 * the privileged system app it is (INSTALL_PACKAGES granted, and GET_PACKAGE_SIZE, a normal
 * permission its manifest asks for), the device has the system download provider and is on Wi-Fi
 * (a network with its type name), and each start is a new process, so the process-wide singletons
 * and statics that preparation sets up start empty, and the process ends after the test, closing
 * the database preparation opened.
 */
public class TestMainApplication extends MainApplication implements TestLifecycleApplication {

    /**
     * The stub server a test started for the next app start, or null: the device's overlay of the
     * settings that name the shipped server address (apeapi_base_url and the analytics endpoints
     * under it) points there, so that tests can run side by side on any free port.
     */
    static volatile String stubServerUrl;

    private Resources overlay;

    @Override
    public Resources getResources() {
        final Resources resources = super.getResources();
        final String url = stubServerUrl;
        if (url == null) {
            return resources;
        }
        if (overlay == null) {
            final String shipped = resources.getString(R.string.apeapi_base_url);
            overlay = new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                @Override
                public String getString(int id) {
                    final String value = super.getString(id);
                    return value.startsWith(shipped) ? url + value.substring(shipped.length()) : value;
                }
            };
        }
        return overlay;
    }

    @Override
    public void onCreate() {
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures = new Signature[0];
        shadowOf(this).grantPermissions(Manifest.permission.INSTALL_PACKAGES, Manifest.permission.GET_PACKAGE_SIZE);
        final PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        downloads.applicationInfo = new ApplicationInfo();
        downloads.applicationInfo.packageName = downloads.packageName;
        shadowOf(getPackageManager()).installPackage(downloads);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        ReflectionHelpers.setField(APEAPIManager.INSTANCE, "initialized", false);
        ReflectionHelpers.setStaticField(IdFetcher.class, "instance", null);
        ReflectionHelpers.setStaticField(AppPreparationManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ORMliteDatabaseManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DirectDownloadManager.class, "sInstance", null);
        OpenHelperManager.setHelper(null);
        ReflectionHelpers.setStaticField(PostOOBEFlowRegistry.class, "instance", null);
        ReflectionHelpers.setStaticField(PromotionManager.class, "instance", null);
        ReflectionHelpers.setStaticField(AuraEngage.class, "instance", null);
        ReflectionHelpers.setStaticField(ShowSetupDeviceNotificationService.class, "feed", null);
        ReflectionHelpers.setStaticField(ThemeUtils.class, "remotePrimaryColor", null);
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClassLoader(), "com.ironsource.aura.engage.sdk.EngagePreferences"), "mInstance", null);
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClassLoader(), "com.ironsource.aura.engage.sdk.EngageDatabase"), "instance", null);
        if (stubServerUrl != null) {
            // The manifest's engage settings address names the shipped server too: the overlay points it at the stub server.
            final String key = "com.ironsource.aura.engage.sdk.SETTINGS_URL_FORMAT";
            final Bundle metaData = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).applicationInfo.metaData;
            metaData.putString(key, metaData.getString(key).replace(super.getResources().getString(R.string.apeapi_base_url), stubServerUrl));
        }
        ReflectionHelpers.<List<?>>getField(AnalyticsTracker.getInstance(), "reporters").clear();
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        ORMliteDatabaseManager.getInstance().releaseHelper();
    }
}
