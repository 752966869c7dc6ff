package com.ironsource.appmanager.oobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.apeapi.api.RemoteConfig;
import com.ironsource.apeapi.internal.identity.IdFetcher;
import com.ironsource.appmanager.oobe.OobeSettings.ConfigKeys;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Paths;

import stubserver.StubServer;

/** The app's reads of its config keys: an override beats the fetched value, which beats the key's default. */
@RunWith(RobolectricTestRunner.class)
public class ConfigKeysReadTest {

    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void overrideBeatsFetchedValueWhichBeatsDefault() throws Exception {
        server = new StubServer(Paths.get("stubs/data")).start(0);
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures = new Signature[0];
        // process-wide singletons: start them again for this application and server
        Field initialized = APEAPIManager.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(APEAPIManager.INSTANCE, false);
        Field idFetcher = IdFetcher.class.getDeclaredField("instance");
        idFetcher.setAccessible(true);
        idFetcher.set(null, null);
        APEAPIManager.INSTANCE.init(new APEAPIManager.ManagerConfig.Builder(
                context, "client-id", "client-token", server.baseUrl(), "access-token").build());

        RemoteConfig feeds = APEAPIManager.INSTANCE.getFeeds();
        final boolean[] ready = {false};
        feeds.addListener(new RemoteConfig.ConfigListener() {
            @Override
            public void onConfigReady() {
                ready[0] = true;
            }

            @Override
            public void onConfigError(String errorMsg) {
                fail(errorMsg);
            }
        });
        feeds.setOverride(ConfigKeys.APP_DRAWER_LAUNCHER_ICON_ENABLED, false); // the server says true
        feeds.init();
        long end = System.currentTimeMillis() + 20000;
        while (!ready[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("config fetched", ready[0]);

        assertFalse(feeds.isEnabled(ConfigKeys.APP_DRAWER_LAUNCHER_ICON_ENABLED));
        assertEquals("post-oobe-feed", feeds.get(ConfigKeys.POST_OOBE_FEED_GUID));
        assertEquals(86400000L, (long) feeds.getValue(ConfigKeys.APP_DRAWER_FEED_TTL_MILLS));
        assertEquals(2, (int) feeds.get(ConfigKeys.SECONDARY_OOBE_NOTIFICATION_MAX_SHOWS));
    }
}
