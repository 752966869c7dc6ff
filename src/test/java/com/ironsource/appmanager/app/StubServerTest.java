package com.ironsource.appmanager.app;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubserver.StubServer;

/**
 * A test class with its stub server up from before the first app start to the end (see
 * StartHost.startTestStubServer). A test class that adds routes does so in its own BeforeClass,
 * which runs after this one.
 */
public abstract class StubServerTest {

    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StartHost.startTestStubServer();
    }

    @AfterClass
    public static void stopServer() {
        StartHost.stopTestStubServer(server);
    }
}
