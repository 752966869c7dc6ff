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

/** The host's part around an app start: the stub server where the settings say, and waiting. */
final class StartHost {

    private StartHost() {
    }

    /** Starts the stub server on the port of the feed client's base URL (res apeapi_base_url). */
    static StubServer startStubServer() throws Exception {
        String baseUrl = XPathFactory.newInstance().newXPath().evaluate("/resources/string[@name='apeapi_base_url']",
                DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new File("src/main/res/values/strings_apeapi.xml")));
        return new StubServer(Paths.get("stubs/data")).start(URI.create(baseUrl).getPort());
    }

    /** Runs the main looper until the condition holds (real HTTP answers on other threads), 20 s at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
