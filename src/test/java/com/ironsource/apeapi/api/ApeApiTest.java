package com.ironsource.apeapi.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ironsource.apeapi.api.config.BooleanConfigKey;
import com.ironsource.apeapi.api.config.LongConfigKey;
import com.ironsource.apeapi.api.config.StringConfigKey;
import com.ironsource.apeapi.api.request.RequestConfig;
import com.ironsource.apeapi.api.request.RequestHandler;
import com.ironsource.apeapi.internal.cache.SqliteRequestCache;
import com.ironsource.apeapi.internal.identity.IdFetcher;
import com.ironsource.apeapi.internal.network.CachingClient;
import com.ironsource.apeapi.model.App;
import com.ironsource.apeapi.model.AppEntry;
import com.ironsource.apeapi.model.Feed;
import com.ironsource.apeapi.model.ProductFeed;
import com.ironsource.apeapi.model.deserializer.AppListDeserializer;
import com.ironsource.appmanager.app.StartHost;
import com.squareup.okhttp.OkHttpClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit.client.Header;
import retrofit.client.Request;
import retrofit.client.Response;
import stubserver.StubServer;

/** The feed and remote-config client, initialised as the host does, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApeApiTest {

    private StubServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new StubServer(Paths.get("stubs/data")).start(0);
        context = RuntimeEnvironment.getApplication();
        // init reads the app's signing certificates, which a device always has. The manager and the
        // id fetcher are process-wide singletons and the manager takes only its first init; both
        // start again for this test's application and server.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures = new Signature[0];
        ReflectionHelpers.setField(APEAPIManager.INSTANCE, "initialized", false);
        ReflectionHelpers.setStaticField(IdFetcher.class, "instance", null);
        APEAPIManager.INSTANCE.init(new APEAPIManager.ManagerConfig.Builder(
                context, "client-id", "client-token", server.baseUrl(), "access-token").build());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void remoteConfigIsFetchedAndReadWithOverrideAndDefault() throws Exception {
        RemoteConfig config = APEAPIManager.INSTANCE.getFeeds();
        BooleanConfigKey postOobeEnabled = new BooleanConfigKey("postOOBEEnabled", false);
        config.setOverride(postOobeEnabled, false);
        final boolean[] ready = {false};
        config.addListener(new RemoteConfig.ConfigListener() {
            @Override
            public void onConfigReady() {
                ready[0] = true;
            }

            @Override
            public void onConfigError(String errorMsg) {
                fail(errorMsg);
            }
        });
        config.init();
        StartHost.await(() -> ready[0]);

        assertEquals("post-oobe-feed", config.getString(new StringConfigKey("postOOBEFeedGUID", "")));
        assertEquals(1800000L, (long) config.getLong(new LongConfigKey("postOOBEFeedTTLMills", 1800000L)));
        assertFalse(config.getBoolean(postOobeEnabled)); // the override wins over the server's true
        assertTrue(config.getBoolean(new BooleanConfigKey("appDrawerLauncherIconEnabled", false)));
        assertTrue(Math.abs(System.currentTimeMillis() - config.getLastDownloadTime()) < 60000);

        StubServer.Received request = server.received("/config").get(0);
        assertEquals("client-token", request.query.get("tk"));
        JSONObject clientData = new JSONObject(request.query.get("cd"));
        assertEquals("client-id", clientData.getString("ab"));
        assertEquals("access-token", clientData.getString("ap"));
        assertEquals(context.getPackageName(), clientData.getString("cid"));
        assertFalse(clientData.has("gaid")); // no advertising id service here
    }

    @Test
    public void remoteConfigReportsAnErrorForAFetchedBodyThatIsNotAnObject() throws Exception {
        server.route("/config", (s, request) -> StubServer.Reply.json("[]"));
        RemoteConfig config = APEAPIManager.INSTANCE.getFeeds();
        final List<String> outcomes = new ArrayList<>();
        config.addListener(new RemoteConfig.ConfigListener() {
            @Override
            public void onConfigReady() {
                outcomes.add("ready");
            }

            @Override
            public void onConfigError(String errorMsg) {
                outcomes.add("error");
            }
        });
        config.init();
        StartHost.await(() -> !outcomes.isEmpty());

        assertEquals(names("error"), outcomes);
    }

    @Test
    public void feedIsFilteredAndCached() throws Exception {
        install("com.stubapps.skycast");
        final List<ApiConfig> results = new ArrayList<>();
        APEAPIManager.INSTANCE.getApps().addListener(7, new FeedManager.FeedListener() {
            @Override
            public void onSuccess(ApiConfig result) {
                results.add(result);
            }

            @Override
            public void onError(String errorMessage) {
                fail(errorMessage);
            }
        });
        RequestConfig request = new RequestConfig.Builder("post-oobe-feed", 7)
                .setPriority(1).setCacheTtl(60000).build();
        APEAPIManager.INSTANCE.getApps().requestFeed(request);
        APEAPIManager.INSTANCE.getApps().requestFeed(request); // the same request in flight: dropped
        StartHost.await(() -> results.size() == 1);

        ApiConfig feed = results.get(0);
        assertFalse(feed.isValid()); // from the network, not the cache
        List<Feed> feeds = feed.getFeedsConfig().getFeeds();
        assertEquals(2, feeds.size());
        assertEquals(names("Quick Notes", "TuneBox Music", "Snap Album"), names(feeds.get(0).getApps()));
        assertEquals(names("Block Puzzle Quest"), names(feeds.get(1).getApps())); // Turbo Race needs a newer SDK
        List<String> dropped = new ArrayList<>();
        for (AppEntry entry : feed.getFeeds()) {
            dropped.add(entry.getApp().getProductId() + ": " + entry.getToken());
        }
        assertEquals(names("com.stubapps.skycast: app already installed",
                "com.stubapps.dailybrief: max apps to display limit exceeded"), dropped);
        // at most 3 preselected, taken in turns across the feeds: Quick Notes, Block Puzzle, TuneBox
        assertEquals(names("Snap Album"), names(feed.getAppDataList()));
        App notes = feeds.get(0).getApps().get(0);
        assertEquals(server.baseUrl() + "/apeapi/images/icon-notes.png", notes.getAssetBundle().getIcon());
        assertEquals("play", notes.getAssetType());
        assertEquals("google play import", notes.getSource());

        APEAPIManager.INSTANCE.getApps().requestFeed(request);
        StartHost.await(() -> results.size() == 2);
        assertTrue(results.get(1).isValid()); // from the cache
        assertEquals(1, server.received("/feeds/").size());
    }

    @Test
    public void filterRules() throws Exception {
        install("p.a3");
        install("p.a5");
        RequestHandler blockA3 = (feed, app) -> new RequestHandler.Result(!app.getProductId().equals("p.a3"), "blocked");
        String json = "{\"feeds\":[{\"id\":\"A\",\"properties\":{},\"apps\":["
                + app("p.a1", "TRUE", true) + "," + app("p.a2", "false", false) + "," + app("p.a3", "false", true)
                + "," + app("p.a4", "false", true) + "," + app("p.a5", "false", true) + "]},"
                + "{\"id\":\"B\",\"properties\":{},\"apps\":[" + app("p.b1", "false", true) + "]}]}";

        // priority 2 keeps installed apps, and apps that may not be excluded
        ProductFeed feed = parse(json);
        List<AppEntry> dropped = new ArrayList<>();
        APEAPIManager.INSTANCE.getApps().applyFilters(feed, dropped, new ArrayList<App>(),
                new RequestConfig.Builder("x", 0).setPriority(2).setHandler(blockA3).build());
        assertEquals(1, feed.getFeeds().size());
        assertEquals(names("p.a1", "p.a5"), ids(feed.getFeeds().get(0).getApps()));
        List<String> reasons = new ArrayList<>();
        for (AppEntry entry : dropped) {
            reasons.add(entry.getApp().getProductId() + ": " + entry.getToken());
        }
        assertEquals(names("p.a2: invalid delivery url;", "p.a3: blocked", "p.a4: app not installed",
                "p.b1: app not installed"), reasons);

        // priority 0 filters nothing
        feed = parse(json);
        dropped.clear();
        APEAPIManager.INSTANCE.getApps().applyFilters(feed, dropped, new ArrayList<App>(),
                new RequestConfig.Builder("x", 0).setPriority(0).setHandler(blockA3).build());
        assertEquals(2, feed.getFeeds().size());
        assertEquals(5, feed.getFeeds().get(0).getApps().size());
        assertTrue(dropped.isEmpty());
    }

    @Test
    public void cachedResponseIsServedUntilItExpires() throws Exception {
        SqliteRequestCache cache = new SqliteRequestCache(context);
        cache.insert("old", "{\"cached\":true}", 200, "tag");
        Request request = new Request("GET", server.baseUrl() + "/config", Collections.<Header>emptyList(), null);

        Response fresh = new CachingClient(new OkHttpClient(), cache, 60000, "tag").execute(request);
        assertTrue(fresh.getHeaders().contains(new Header("FAKE_CACHE_HEADER_KEY", "FAKE_CACHE_HEADER_VALUE")));
        assertTrue(server.received("/config").isEmpty());

        Thread.sleep(5);
        Response expired = new CachingClient(new OkHttpClient(), cache, 1, "tag").execute(request);
        assertEquals(200, expired.getStatus());
        assertEquals(1, server.received("/config").size());
        assertTrue(cache.findByTag("tag").getData().contains("postOOBEFeedGUID"));
    }

    @Test
    public void appExtrasSurviveSerialization() throws Exception {
        App app = parse("{\"feeds\":[{\"id\":\"A\",\"properties\":{},\"apps\":[" + app("p.a1", "false", true)
                + "]}]}").getFeeds().get(0).getApps().get(0);
        app.putExtra(14, "post-oobe-feed");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(app.build());
        }
        App.AppDetails details = (App.AppDetails) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("post-oobe-feed", details.getExtras().get(14));
        assertNull(details.getExtras().get(13));
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private static String app(String packageName, String notExcludable, boolean withDeliveryUrl) {
        String token = "{\"catalog_app_id\":\"" + packageName + "\",\"catalog_id\":4,\"delivery_methods\":[{\"type\":\"play\","
                + "\"properties\":{" + (withDeliveryUrl ? "\"delivery_url\":\"market://details?id=" + packageName + "\"" : "")
                + "}}]}";
        return "{\"name\":\"" + packageName + "\",\"preselect\":true,\"properties\":{\"notExcludable\":\"" + notExcludable
                + "\"},\"assets\":[],\"token\":\"" + Base64.encodeToString(token.getBytes(), Base64.NO_WRAP) + "\"}";
    }

    /** Parsed as FeedManager's converter does. */
    private static ProductFeed parse(String json) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(new TypeToken<ArrayList<App>>() {}.getType(), new AppListDeserializer()).create();
        return gson.fromJson(json, ProductFeed.class);
    }

    private static List<String> names(String... names) {
        List<String> list = new ArrayList<>();
        Collections.addAll(list, names);
        return list;
    }

    private static List<String> names(List<App> apps) {
        List<String> list = new ArrayList<>();
        for (App app : apps) {
            list.add(app.getName());
        }
        return list;
    }

    private static List<String> ids(List<App> apps) {
        List<String> list = new ArrayList<>();
        for (App app : apps) {
            list.add(app.getProductId());
        }
        return list;
    }
}
