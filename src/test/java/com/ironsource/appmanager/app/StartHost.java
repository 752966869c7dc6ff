package com.ironsource.appmanager.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.URI;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import stubserver.StubServer;

/** The host's part around an app start: the stub server, and waiting. */
public final class StartHost {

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
}
