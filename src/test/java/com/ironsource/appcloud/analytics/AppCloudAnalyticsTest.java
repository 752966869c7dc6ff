package com.ironsource.appcloud.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ironsource.appmanager.app.StartHost;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** Analytics hits, as the host sends them through a tracker, arrive at the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppCloudAnalyticsTest {

    @Test
    public void hitsReachTheEndpointWithTheStoredReferrer() throws Exception {
        StubServer server = new StubServer(Paths.get("stubs/data")).start(0);
        try {
            Context context = RuntimeEnvironment.getApplication();
            context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                    .putExtra("referrer", "utm_source=stub"));
            shadowOf(Looper.getMainLooper()).idle();

            AppCloudAnalytics analytics = AppCloudAnalytics.getInstance(context);
            analytics.setFlushIntervalInSeconds(1);
            Tracker tracker = analytics.newTracker("app-key");
            tracker.setIBEndPoint(server.baseUrl() + "/analytics");
            tracker.setIBEndPointBulk(server.baseUrl() + "/analytics/bulk");
            tracker.send(new HitBuilders.EventBuilder().setCategory("oobe").setAction("shown").build());

            StartHost.await(() -> server.received("/analytics").size() >= 3);
            // The first hit opens a session and a user; each stream is sent on its own.
            Map<String, JSONObject> byTable = new HashMap<>();
            List<StubServer.Received> hits = server.received("/analytics");
            for (StubServer.Received hit : hits) {
                assertEquals("/analytics", hit.path);
                JSONObject body = new JSONObject(hit.body);
                assertEquals("app-key", body.getString("token"));
                String table = body.getString("table");
                byTable.put(table.substring(table.indexOf('.') + 1), new JSONObject(body.getString("data")));
            }
            assertEquals("utm_source=stub", byTable.get("ac_u").getString("ref"));
            assertEquals("shown", byTable.get("ac_e").getString("ea"));
            assertEquals(byTable.get("ac_u").getString("cid"), byTable.get("ac_e").getString("ucid"));
            assertEquals(byTable.get("ac_s").getString("cid"), byTable.get("ac_e").getString("scid"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void anEventAfterTheSessionWasIdlePastItsTimeoutStartsANewSession() throws Exception {
        StubServer server = new StubServer(Paths.get("stubs/data")).start(0);
        try {
            AppCloudAnalytics analytics = AppCloudAnalytics.getInstance(RuntimeEnvironment.getApplication());
            analytics.setFlushIntervalInSeconds(1);
            Tracker tracker = analytics.newTracker("idle-app-key");
            tracker.setIBEndPoint(server.baseUrl() + "/analytics");
            tracker.setIBEndPointBulk(server.baseUrl() + "/analytics/bulk");
            tracker.send(new HitBuilders.EventBuilder().setCategory("oobe").setAction("shown").build());
            StartHost.await(() -> server.received("/analytics").size() >= 3);

            // Held and as stored, the session last saw an event 31 minutes ago, past its 30-minute timeout.
            tracker.getSession().setLastEventSentAt(System.currentTimeMillis() - 31 * 60 * 1000);
            ReflectionHelpers.callInstanceMethod(tracker, "saveSession");
            tracker.send(new HitBuilders.EventBuilder().setCategory("oobe").setAction("closed").build());
            StartHost.await(() -> hits(server, "ac_e").size() == 2);

            List<JSONObject> sessions = hits(server, "ac_s");
            assertEquals(2, sessions.size());
            assertNotEquals(sessions.get(0).getString("sid"), sessions.get(1).getString("sid"));
            assertEquals(sessions.get(1).getString("cid"), hits(server, "ac_e").get(1).getString("scid"));
        } finally {
            server.stop();
            ReflectionHelpers.setStaticField(AppCloudAnalytics.class, "instance", null);
        }
    }

    private static List<JSONObject> hits(StubServer server, String table) {
        List<JSONObject> hits = new ArrayList<>();
        for (StubServer.Received hit : server.received("/analytics")) {
            try {
                JSONObject body = new JSONObject(hit.body);
                if (body.getString("table").endsWith("." + table)) {
                    hits.add(new JSONObject(body.getString("data")));
                }
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }
        return hits;
    }
}
