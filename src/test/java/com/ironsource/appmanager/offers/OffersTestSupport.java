package com.ironsource.appmanager.offers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.ironsource.apeapi.model.App;

import java.io.File;
import java.nio.file.Files;

import stubserver.StubServer;

/** What the offers tests share: the offers' apps on the stub server and the end of their downloads. */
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

    /** What the system DownloadManager does at the end of a download: the row's status, the file, the broadcast. */
    static File finishDownload(Application app, long enqueueId, int status) {
        final DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(enqueueId);
        shadowOf(request).setStatus(status);
        final File file = new File(shadowOf(request).getDestination().getPath());
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), "apk".getBytes());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, enqueueId));
        return file;
    }
}
