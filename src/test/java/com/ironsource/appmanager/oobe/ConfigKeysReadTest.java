package com.ironsource.appmanager.oobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.apeapi.api.RemoteConfig;
import com.ironsource.appmanager.app.StartHost;
import com.ironsource.appmanager.oobe.OobeSettings.ConfigKeys;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        StartHost.startFeedClient(context, server.baseUrl());

        RemoteConfig feeds = APEAPIManager.INSTANCE.getFeeds();
        feeds.setOverride(ConfigKeys.APP_DRAWER_LAUNCHER_ICON_ENABLED, false); // the server says true
        StartHost.fetchConfig();

        assertFalse(feeds.isEnabled(ConfigKeys.APP_DRAWER_LAUNCHER_ICON_ENABLED));
        assertEquals("post-oobe-feed", feeds.get(ConfigKeys.POST_OOBE_FEED_GUID));
        assertEquals(86400000L, (long) feeds.getValue(ConfigKeys.APP_DRAWER_FEED_TTL_MILLS));
        assertEquals(2, (int) feeds.get(ConfigKeys.SECONDARY_OOBE_NOTIFICATION_MAX_SHOWS));
    }
}
