package com.ironsource.appmanager.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ironsource.appmanager.offers.database.managers.DirectDownloadManager;
import com.ironsource.appmanager.offers.database.managers.ORMliteDatabaseManager;
import com.ironsource.appmanager.oldcommons.BaseManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The app as its host starts it: Robolectric creates MainApplication from the manifest, with the stub server up. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StartHost.startStubServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void appStartPreparesAgainstTheStubServer() throws Exception {
        StartHost.await(() -> AppPreparationManager.getInstance().getState() == BaseManager.EState.READY);

        assertFalse(server.received("/config").isEmpty());
        assertEquals(BaseManager.EState.READY, ORMliteDatabaseManager.getInstance().getState());
        assertTrue(ORMliteDatabaseManager.getInstance().getHelper().isOpen());
        assertEquals(BaseManager.EState.READY, DirectDownloadManager.getsInstance().getState());
    }
}
