package com.ironsource.appmanager.app;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.apeapi.api.RemoteConfig;
import com.ironsource.apeapi.internal.identity.IdFetcher;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.net.URI;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import stubserver.StubServer;

/**
 * The host's part around an app start: the stub server, and waiting. For the tests that run on a
 * plain Application, also the steps of the start (and the device's part) they need.
 */
public final class StartHost {

    /** A way to run the main looper until a condition holds: {@link #await} or {@link #awaitAdvancingTheClock}. */
    public interface Wait {
        void until(BooleanSupplier condition) throws InterruptedException;
    }

    private StartHost() {
    }

    /** Starts the stub server on the port of the feed client's base URL (res apeapi_base_url). */
    static StubServer startStubServer() throws Exception {
        String baseUrl = XPathFactory.newInstance().newXPath().evaluate("/resources/string[@name='apeapi_base_url']",
                DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new File("src/main/res/values/strings_apeapi.xml")));
        return new StubServer(Paths.get("stubs/data")).start(URI.create(baseUrl).getPort());
    }

    /**
     * Starts the stub server on a free port, for the app starts that follow (the test device's
     * overlay of apeapi_base_url points there). Tests run side by side, so none takes a fixed port.
     */
    public static StubServer startTestStubServer() throws Exception {
        StubServer server = new StubServer(Paths.get("stubs/data")).start(0);
        TestMainApplication.stubServerUrl = server.baseUrl();
        return server;
    }

    public static void stopTestStubServer(StubServer server) {
        TestMainApplication.stubServerUrl = null;
        server.stop();
    }

    /** Runs the main looper until the condition holds (real HTTP answers on other threads), 20 s at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /**
     * As await, but each round also lets 20 ms of the main looper's clock pass, so that delayed
     * posts run as well; fails after 20 s.
     */
    public static void awaitAdvancingTheClock(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** What MainApplication.onCreate sets (its context and handler), for a test on a plain Application. */
    public static void setMainApplication(Application app) {
        ReflectionHelpers.setStaticField(MainApplication.class, "context", app);
        ReflectionHelpers.setStaticField(MainApplication.class, "handler", new Handler(app.getMainLooper()));
    }

    /**
     * The feed client initialised as the host does, against the given server, for a test on a plain
     * Application. init reads the app's signing certificates, which a device always has. The manager
     * and the id fetcher are process-wide singletons and the manager takes only its first init;
     * both start again for this application and server.
     */
    public static void startFeedClient(Context context, String baseUrl) {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures = new Signature[0];
        ReflectionHelpers.setField(APEAPIManager.INSTANCE, "initialized", false);
        ReflectionHelpers.setStaticField(IdFetcher.class, "instance", null);
        APEAPIManager.INSTANCE.init(new APEAPIManager.ManagerConfig.Builder(
                context, "client-id", "client-token", baseUrl, "access-token").build());
    }

    /** Fetches the feed client's remote config and waits (await) until it is ready; a config error fails the test. */
    public static RemoteConfig fetchConfig() throws InterruptedException {
        return fetchConfig(StartHost::await);
    }

    /** Fetches the feed client's remote config and waits that way until it is ready; a config error fails the test. */
    public static RemoteConfig fetchConfig(Wait wait) throws InterruptedException {
        RemoteConfig config = APEAPIManager.INSTANCE.getFeeds();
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
        wait.until(() -> ready[0]);
        return config;
    }

    /** The image loader started again for this application, as preparation starts it. */
    public static void restartImageLoader(Context context) {
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
    }

    /** The system's download provider, which every device has. */
    public static void installDownloadProvider(Application app) {
        final PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        downloads.applicationInfo = new ApplicationInfo();
        downloads.applicationInfo.packageName = downloads.packageName;
        shadowOf(app.getPackageManager()).installPackage(downloads);
    }
}
