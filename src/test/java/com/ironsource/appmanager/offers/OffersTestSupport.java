package com.ironsource.appmanager.offers;

import com.ironsource.apeapi.model.App;

import stubserver.StubServer;

/** What the offers tests share: the offers' apps on the stub server. */
final class OffersTestSupport {

    private OffersTestSupport() {
    }

    /** An "apk" app's details, its APK, click and tracking URLs on the stub server. */
    static App.AppDetails details(StubServer server, String packageName) {
        final String name = packageName.substring(packageName.lastIndexOf('.') + 1);
        return new App.AppDetails(packageName, name, 1000L, false, "mc", server.baseUrl() + "/offers/icon.png", 1L,
                server.baseUrl() + "/offers/apk/" + name + ".apk", server.baseUrl() + "/offers/click?p=" + name,
                server.baseUrl() + "/offers/track?p=" + name, null, null, "apk", null, null);
    }
}
