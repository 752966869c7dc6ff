package com.ironsource.aura.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.android.volley.VolleyError;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ironsource.appmanager.app.StartHost;
import com.ironsource.aura.sdk.feature.delivery.model.DeliveryMethodData;
import com.ironsource.aura.sdk.feature.offers.OfferLoadFailedException;
import com.ironsource.aura.sdk.feature.offers.OfferRequest;
import com.ironsource.aura.sdk.feature.offers.OnLoadOfferListener;
import com.ironsource.aura.sdk.feature.offers.model.AppData;
import com.ironsource.aura.sdk.feature.offers.model.AppFeedData;
import com.ironsource.aura.sdk.feature.offers.model.OfferField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/** Offers behind the gate, from the stub server's apps/<uid> and feed/<uid>. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OffersTest {

    private StubServer server;
    private BehindTheGate sdk;

    @Before
    public void setUp() throws Exception {
        server = new StubServer(Paths.get("stubs/data")).start(0);
        sdk = new BehindTheGate(server, 0, 0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void loadsAnAppAndReportsAFailedLoadWithItsUrl() throws Exception {
        AtomicReference<AppData> loaded = new AtomicReference<>();
        sdk.offers.getApp(new OfferRequest.Builder("quicknotes").build(), new OnLoadOfferListener<AppData>() {
            @Override
            public void onOfferLoaded(AppData offer) {
                loaded.set(offer);
            }

            @Override
            public void onOfferLoadFailed(Exception error) {
                throw new AssertionError(error);
            }
        });
        StartHost.await(() -> loaded.get() != null);
        AppData app = loaded.get();
        assertEquals("Quick Notes", app.getName());
        assertEquals("com.stubapps.quicknotes", app.getPackageName());
        assertEquals("mc", app.getCatalog());
        assertEquals("play", app.getInstallType());
        assertEquals(12, app.getVersionCode());
        StubServer.Received request = server.received("/aura/apps/quicknotes").get(0);
        assertEquals(BehindTheGate.API_TOKEN, request.query.get("tk"));
        assertEquals(sdk.clientDescriptor.toJsonString(), request.query.get("cd"));

        AppData puzzle = StartHost.onWorker(() -> sdk.offers.getAppSync(new OfferRequest.Builder("puzzle").build()));
        assertEquals("apk", puzzle.getInstallType());

        try {
            StartHost.onWorker(() -> sdk.offers.getAppSync(new OfferRequest.Builder("no-such-app").build()));
            fail();
        } catch (java.util.concurrent.ExecutionException e) {
            OfferLoadFailedException failure = (OfferLoadFailedException) e.getCause();
            assertTrue(failure.getRequestUrl(), failure.getRequestUrl().startsWith(server.baseUrl() + "/aura/apps/no-such-app?"));
            assertTrue(failure.getCause() instanceof VolleyError);
        }
    }

    @Test
    public void feedDropsInvalidFilteredWrongDeliveryAndExcessApps() throws Exception {
        OfferRequest request = new OfferRequest.Builder("home")
                .setDeliveryMethodDataType(DeliveryMethodData.Type.INSTALL_VIA_GOOGLE_PLAY)
                .setOfferFilter(app -> !app.getPackageName().equals("com.stubapps.weather"))
                .setFields(OfferField.values())
                .setCategories(17, 72)
                .build();

        AppFeedData feed = StartHost.onWorker(() -> sdk.offers.getAppFeedSync(request));

        // No icon: invalid; the APK app: not the delivery method asked for; weather: filtered; music:
        // over maxAppsToDisplay (1).
        List<String> packages = new ArrayList<>();
        for (AppData app : feed.getApps()) {
            packages.add(app.getPackageName());
        }
        assertEquals(List.of("com.stubapps.quicknotes"), packages);
        StubServer.Received sent = server.received("/aura/feed/home").get(0);
        assertEquals("play", sent.query.get("dm"));
        assertEquals("17,72", sent.query.get("categories"));
        assertTrue(sent.query.get("fields").endsWith(",token"));
    }

    @Test
    public void feedDropsAnAppWithAMissingOrUnreadableToken() throws Exception {
        server.route("/aura/feed/", (s, request) -> {
            JsonObject feed = JsonParser.parseString(s.dataText("aura/feed/home.json")).getAsJsonObject();
            for (JsonElement element : feed.getAsJsonArray("feeds").get(0).getAsJsonObject().getAsJsonArray("apps")) {
                JsonObject app = element.getAsJsonObject();
                String packageName = app.get("package_name").getAsString();
                if (packageName.equals("com.stubapps.quicknotes")) {
                    app.addProperty("token", "not base64!");
                } else if (packageName.equals("com.stubgames.puzzle")) {
                    app.remove("token");
                } else {
                    app.addProperty("token", Base64.getEncoder().encodeToString(
                            app.get("token").toString().getBytes(StandardCharsets.UTF_8)));
                }
            }
            return StubServer.Reply.json(feed.toString());
        });
        AppFeedData feed = StartHost.onWorker(() -> sdk.offers.getAppFeedSync(new OfferRequest.Builder("home").build()));

        // Quick Notes and Block Puzzle: no readable token; No Icon App: invalid; music: over maxAppsToDisplay (1).
        assertEquals(1, feed.getApps().size());
        assertEquals("com.stubapps.weather", feed.getApps().get(0).getPackageName());
    }
}
