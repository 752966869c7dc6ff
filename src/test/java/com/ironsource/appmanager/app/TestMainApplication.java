package com.ironsource.appmanager.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.apeapi.internal.identity.IdFetcher;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;

/**
 * MainApplication as a device starts it, which Robolectric uses in place of the manifest's
 * MainApplication for every test that names no other application ("Test" + its name). It does the
 * device's part first: the app is signed (the feed client reads its certificates), and each start
 * is a new process, so the process-wide singletons that preparation sets up start empty.
 */
public class TestMainApplication extends MainApplication {

    @Override
    public void onCreate() {
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures = new Signature[0];
        set(APEAPIManager.class, APEAPIManager.INSTANCE, "initialized", false);
        set(IdFetcher.class, null, "instance", null);
        set(AppPreparationManager.class, null, "instance", null);
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        super.onCreate();
    }

    static void set(Class<?> type, Object owner, String field, Object value) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
