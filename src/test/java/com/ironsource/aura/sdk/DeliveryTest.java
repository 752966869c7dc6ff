package com.ironsource.aura.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.ironsource.appmanager.app.StartHost;
import com.ironsource.aura.sdk.feature.delivery.ApkDeliveryMethod;
import com.ironsource.aura.sdk.feature.delivery.ApkDeliveryStatus;
import com.ironsource.aura.sdk.feature.delivery.DeliveryException;
import com.ironsource.aura.sdk.feature.delivery.GooglePlayDeliveryMethod;
import com.ironsource.aura.sdk.feature.delivery.GooglePlayDeliveryStatus;
import com.ironsource.aura.sdk.feature.delivery.OfferUrlResolverActivity;
import com.ironsource.aura.sdk.feature.delivery.TrackPackagesBroadcastReceiver;
import com.ironsource.aura.sdk.feature.delivery.apk.DeliveryDownloadCompletedBroadcastReceiver;
import com.ironsource.aura.sdk.feature.delivery.database.ApkDeliveryDBItem;
import com.ironsource.aura.sdk.feature.delivery.database.PlayDownloadDBItem;
import com.ironsource.aura.sdk.feature.delivery.database.QueryHelper;
import com.ironsource.aura.sdk.feature.offers.OfferRequest;
import com.ironsource.aura.sdk.feature.offers.model.AppData;

import net.i2p.crypto.eddsa.EdDSAEngine;
import net.i2p.crypto.eddsa.EdDSAPublicKey;
import net.i2p.crypto.eddsa.KeyPairGenerator;
import net.i2p.crypto.eddsa.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.MessageDigest;

import stubserver.StubServer;

/** Delivery behind the gate: by Google Play and by APK, and the package events that follow. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeliveryTest {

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
    public void googlePlayDeliveryResolvesTheClickUrlOpensPlayAndStoresTheRow() throws Exception {
        AppData app = StartHost.onWorker(() -> sdk.offers.getAppSync(new OfferRequest.Builder("quicknotes").build()));
        try {
            sdk.delivery.deliver(app.getToken(), true, new ApkDeliveryMethod.Builder(sdk.settings).build());
            fail("the offer has no APK delivery");
        } catch (DeliveryException expected) {
        }

        sdk.delivery.reportAppImpression(app.getToken());
        sdk.delivery.deliver(app.getToken(), new GooglePlayDeliveryMethod());

        PlayDownloadDBItem row = QueryHelper.getItemByPackageName(PlayDownloadDBItem.class, "com.stubapps.quicknotes");
        assertEquals(GooglePlayDeliveryStatus.REDIRECTED_TO_STORE, row.getStatus());
        Intent resolve = shadowOf((Application) sdk.context).getNextStartedActivity();
        assertEquals(OfferUrlResolverActivity.class.getName(), resolve.getComponent().getClassName());

        OfferUrlResolverActivity activity = Robolectric.buildActivity(OfferUrlResolverActivity.class, resolve).setup().get();
        StartHost.await(activity::isFinishing);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.stubapps.quicknotes&referrer=utm_source%3Dstub"), play.getData());
        StartHost.await(() -> !server.received("/aura/impression/com.stubapps.quicknotes").isEmpty());
    }

    @Test
    public void googlePlayDeliveryRecreatedWhileResolvingOpensPlayForTheOffersPackage() throws Exception {
        AppData app = StartHost.onWorker(() -> sdk.offers.getAppSync(new OfferRequest.Builder("quicknotes").build()));
        sdk.delivery.deliver(app.getToken(), new GooglePlayDeliveryMethod());
        Intent resolve = shadowOf((Application) sdk.context).getNextStartedActivity();

        OfferUrlResolverActivity activity = Robolectric.buildActivity(OfferUrlResolverActivity.class, resolve).setup(new Bundle()).get();
        StartHost.await(activity::isFinishing);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.stubapps.quicknotes&referrer=utm_source%3Dstub"), play.getData());
    }

    @Test
    public void apkDeliveryDownloadsVerifiesAndInstalls() throws Exception {
        // With verifyApkWithPrimaryKey off, the backup pair verifies: a key pair made here, its public
        // key stored as Aura stores the token's.
        sdk.settings.put(ConfigItems.VERIFY_APK_WITH_PRIMARY_KEY, false);
        KeyPair keys = new KeyPairGenerator().generateKeyPair();
        byte[] apkBytes = server.dataText("aura/apk/puzzle.apk").getBytes();
        EdDSAEngine signer = new EdDSAEngine();
        signer.initSign(keys.getPrivate());
        signer.update(MessageDigest.getInstance("SHA-512").digest(apkBytes));
        sdk.context.getSharedPreferences("Keys", Context.MODE_PRIVATE).edit()
                .putString("BackupKey", Utils.bytesToHex(((EdDSAPublicKey) keys.getPublic()).getAbyte())).commit();
        String token = Base64.encodeToString(("{\"catalog_id\":5,\"catalog_app_id\":\"com.stubgames.puzzle\",\"delivery_methods\":"
                + "[{\"type\":\"apk\",\"properties\":{\"delivery_url\":\"" + server.baseUrl() + "/aura/apk/puzzle.apk\","
                + "\"version_code\":3,\"secondary_signature\":\"" + Utils.bytesToHex(signer.sign()) + "\"}}]}").getBytes(), Base64.DEFAULT);

        sdk.delivery.deliver(token, new GooglePlayDeliveryMethod(), new ApkDeliveryMethod.Builder(sdk.settings).build());
        StartHost.runStartedServices((Application) sdk.context);

        ApkDeliveryDBItem row = QueryHelper.getItemByPackageName(ApkDeliveryDBItem.class, "com.stubgames.puzzle");
        assertEquals(ApkDeliveryStatus.IN_DOWNLOAD_MANAGER, row.getStatus());
        assertFalse(row.isUsePrimaryKey());
        // The DownloadManager's part: fetch the delivery url to the request's destination, then complete.
        DownloadManager downloads = (DownloadManager) sdk.context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDownloads = shadowOf(downloads);
        DownloadManager.Request request = shadowDownloads.getRequest(row.getRequestDownloadEnqueueId());
        assertEquals(Uri.parse(server.baseUrl() + "/aura/apk/puzzle.apk"), shadowOf(request).getUri());
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            File destination = new File(shadowOf(request).getDestination().getPath());
            destination.getParentFile().mkdirs();
            Files.copy(in, destination.toPath());
        }
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        new DeliveryDownloadCompletedBroadcastReceiver().onReceive(sdk.context, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // Verified in the background; the service then installs through a PackageInstaller session.
        // The result may start the service during a service run's own looper idle, or later: run
        // what is started until the verification is over.
        StartHost.await(() -> {
            StartHost.runStartedServices((Application) sdk.context);
            return QueryHelper.getItemByPackageName(ApkDeliveryDBItem.class, "com.stubgames.puzzle").getStatus()
                    != ApkDeliveryStatus.VERIFICATION_IN_PROGRESS;
        });
        assertEquals(ApkDeliveryStatus.INSTALL_IN_PROGRESS, QueryHelper.getItemByPackageName(ApkDeliveryDBItem.class, "com.stubgames.puzzle").getStatus());
        assertEquals(1, sdk.context.getPackageManager().getPackageInstaller().getMySessions().size());

        installed("com.stubgames.puzzle");
        assertEquals(ApkDeliveryStatus.INSTALL_SUCCESS, QueryHelper.getItemByPackageName(ApkDeliveryDBItem.class, "com.stubgames.puzzle").getStatus());
    }

    @Test
    public void apkDeliveryOfANewerVersionOfAnInstalledAppDownloadsItFromTheNewUrl() throws Exception {
        sdk.delivery.deliver(puzzleApkToken(3, "/aura/apk/puzzle.apk"), new ApkDeliveryMethod.Builder(sdk.settings).build());
        StartHost.runStartedServices((Application) sdk.context);
        ApkDeliveryDBItem row = QueryHelper.getItemByPackageName(ApkDeliveryDBItem.class, "com.stubgames.puzzle");
        row.setStatus(ApkDeliveryStatus.INSTALL_SUCCESS);
        row.save();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.stubgames.puzzle";
        info.versionCode = 3;
        shadowOf(sdk.context.getPackageManager()).installPackage(info);

        sdk.delivery.deliver(puzzleApkToken(4, "/aura/apk/puzzle-4.apk"), new ApkDeliveryMethod.Builder(sdk.settings).build());
        StartHost.runStartedServices((Application) sdk.context);

        row = QueryHelper.getItemByPackageName(ApkDeliveryDBItem.class, "com.stubgames.puzzle");
        assertEquals(ApkDeliveryStatus.IN_DOWNLOAD_MANAGER, row.getStatus());
        DownloadManager.Request request = shadowOf((DownloadManager) sdk.context.getSystemService(Context.DOWNLOAD_SERVICE))
                .getRequest(row.getRequestDownloadEnqueueId());
        assertEquals(Uri.parse(server.baseUrl() + "/aura/apk/puzzle-4.apk"), shadowOf(request).getUri());
    }

    @Test
    public void packageEventsFollowADeliveredAppFromInstallToUninstall() throws Exception {
        AppData app = StartHost.onWorker(() -> sdk.offers.getAppSync(new OfferRequest.Builder("quicknotes").build()));
        sdk.delivery.deliver(app.getToken(), new GooglePlayDeliveryMethod());

        installed("com.stubapps.quicknotes");
        assertEquals(GooglePlayDeliveryStatus.INSTALL_SUCCESS, playStatus());
        packageEvent(Intent.ACTION_PACKAGE_FIRST_LAUNCH, "com.stubapps.quicknotes");
        assertEquals(GooglePlayDeliveryStatus.LAUNCHED, playStatus());
        packageEvent(Intent.ACTION_PACKAGE_FULLY_REMOVED, "com.stubapps.quicknotes");
        assertEquals(GooglePlayDeliveryStatus.UNINSTALL, playStatus());
        // The receiver starts nothing for its own package's first launch.
        new TrackPackagesBroadcastReceiver().onReceive(sdk.context, new Intent(Intent.ACTION_PACKAGE_FIRST_LAUNCH,
                Uri.parse("package:" + sdk.context.getPackageName())));
        assertTrue(shadowOf((Application) sdk.context).getAllStartedServices().isEmpty());
    }

    private String puzzleApkToken(int versionCode, String path) {
        return Base64.encodeToString(("{\"catalog_id\":5,\"catalog_app_id\":\"com.stubgames.puzzle\",\"delivery_methods\":"
                + "[{\"type\":\"apk\",\"properties\":{\"delivery_url\":\"" + server.baseUrl() + path + "\","
                + "\"version_code\":" + versionCode + "}}]}").getBytes(), Base64.DEFAULT);
    }

    private GooglePlayDeliveryStatus playStatus() {
        return QueryHelper.getItemByPackageName(PlayDownloadDBItem.class, "com.stubapps.quicknotes").getStatus();
    }

    private void installed(String packageName) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(sdk.context.getPackageManager()).installPackage(info);
        packageEvent(Intent.ACTION_PACKAGE_ADDED, packageName);
    }

    /** The broadcast as Android delivers it to the manifest receiver, then the services it starts. */
    private void packageEvent(String action, String packageName) throws Exception {
        new TrackPackagesBroadcastReceiver().onReceive(sdk.context, new Intent(action, Uri.parse("package:" + packageName)));
        StartHost.runStartedServices((Application) sdk.context);
    }
}
