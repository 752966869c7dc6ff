package com.ironsource.appmanager.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.ironsource.appmanager.oldcommons.BaseManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.net.URI;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import stubserver.StubServer;

/**
 * The host's part around an app start: the stub server, waiting, and running the services started
 * as Android delivers them.
 */
public final class StartHost {

    private static final String INSTALL_RESULT = "com.ironsource.appmanager.ACTION_INSTALL_RESULT";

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

    /** Whether the app start's preparation is ready: the condition that tests of the started app wait for. */
    public static boolean prepared() {
        return AppPreparationManager.getInstance().getState() == BaseManager.EState.READY;
    }

    /** Runs the main looper until the condition holds (real HTTP answers on other threads), 60 s at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        await(condition, Duration.ZERO);
    }

    /** As await, but each round also lets 20 ms of the main looper's clock pass, so that delayed posts run as well. */
    public static void awaitAdvancingTheClock(BooleanSupplier condition) throws InterruptedException {
        await(condition, Duration.ofMillis(20));
    }

    private static void await(BooleanSupplier condition, Duration step) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Runs the call on a worker thread while the main looper delivers what Volley and AsyncTasks post. */
    public static <T> T onWorker(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        await(task::isDone);
        return task.get();
    }

    /**
     * Runs the services the app started, in order, as Android delivers them, until none is left.
     * Stops at the package installer's answer, which Robolectric sends without a status, and
     * returns it so the test gives the status the platform would.
     */
    public static Intent runStartedServices(Application app) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (INSTALL_RESULT.equals(intent.getAction()) && !intent.hasExtra(PackageInstaller.EXTRA_STATUS)) {
                return intent;
            }
            runService(intent);
        }
        return null;
    }

    /** Runs the intent service as Android does: onHandleIntent on a worker thread while the main looper runs, then onDestroy. */
    public static void runService(Intent intent) {
        try {
            ServiceController<? extends IntentService> service = Robolectric.buildService(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class), intent).create();
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onWorker(() -> onHandleIntent.invoke(service.get(), intent));
            service.destroy();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
