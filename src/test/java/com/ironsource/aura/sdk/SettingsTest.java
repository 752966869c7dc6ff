package com.ironsource.aura.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.ironsource.appmanager.app.StartHost;
import com.ironsource.aura.sdk.feature.settings.OnLoadSettingsListener;
import com.ironsource.aura.sdk.feature.settings.model.BooleanSetting;
import com.ironsource.aura.sdk.feature.settings.model.IntegerSetting;
import com.ironsource.aura.sdk.feature.settings.model.StringSetting;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

/** Settings behind the gate: loaded from the stub server's config, then a local override, a remote value or the default. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsTest {

    private StubServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void loadsConfigAndResolvesOverrideThenRemoteThenDefault() throws Exception {
        server = new StubServer(Paths.get("stubs/data")).start(0);
        BehindTheGate sdk = new BehindTheGate(server, 0, 0);

        load(sdk, new AtomicInteger());

        StubServer.Received request = server.received("/aura/config").get(0);
        assertEquals(BehindTheGate.API_TOKEN, request.query.get("tk"));
        assertEquals(sdk.clientDescriptor.toJsonString(), request.query.get("cd"));
        assertEquals("{\"ac\":\"stub-customer\",\"ae\":\"stub\"}", sdk.settings.get(new StringSetting("extraCDParams", null)));
        assertEquals("stub-customer", sdk.settings.getExtraCDParams(new StringSetting("extraCDParams", null)).get("ac").getAsString());
        assertEquals(3, (int) sdk.settings.get(new IntegerSetting("maxDeliveryRetries", 1)));
        assertEquals(7, (int) sdk.settings.get(new IntegerSetting("notServed", 7)));

        sdk.settings.put(ConfigItems.VERIFY_APK_WITH_PRIMARY_KEY, false);
        assertEquals(false, sdk.settings.get(ConfigItems.VERIFY_APK_WITH_PRIMARY_KEY));
        sdk.settings.put(new BooleanSetting("verifyApkWithPrimaryKey", true), true);
    }

    @Test
    public void extraCdParamsThatAreNotAnObjectReadAsNone() throws Exception {
        server = new StubServer(Paths.get("stubs/data")).start(0);
        BehindTheGate sdk = new BehindTheGate(server, 0, 0);
        StringSetting extraCdParams = new StringSetting("extraCDParams", null);
        sdk.settings.put(extraCdParams, "[]");

        assertNull(sdk.settings.getExtraCDParams(extraCdParams));
    }

    @Test
    public void withinTheTtlTheCachedConfigAnswersAndPastTheSoftTtlItIsFetchedAgain() throws Exception {
        server = new StubServer(Paths.get("stubs/data")).start(0);
        AtomicInteger loads = new AtomicInteger();
        BehindTheGate sdk = new BehindTheGate(server, 3_600_000, 3_600_000);
        load(sdk, loads);
        load(sdk, loads);
        assertEquals(1, server.received("/aura/config").size());
        server.stop();

        // A soft TTL of 1 ms: the second load gets the cached copy, which is fetched again behind it.
        server = new StubServer(Paths.get("stubs/data")).start(0);
        sdk = new BehindTheGate(server, 3_600_000, 1);
        load(sdk, loads);
        Thread.sleep(5);
        load(sdk, loads);
        StartHost.await(() -> server.received("/aura/config").size() == 2);
    }

    private static void load(BehindTheGate sdk, AtomicInteger loads) throws Exception {
        int target = loads.get() + 1;
        sdk.settings.load(new OnLoadSettingsListener() {
            @Override
            public void onSettingsLoaded() {
                loads.incrementAndGet();
            }

            @Override
            public void onSettingsLoadFailed(Exception e) {
                throw new AssertionError(e);
            }
        });
        StartHost.await(() -> loads.get() >= target);
    }
}
