package com.ironsource.aura.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.ironsource.aura.sdk.analytics.AnalyticsReportManager;
import com.ironsource.aura.sdk.feature.cd.ClientDescriptor;
import com.ironsource.aura.sdk.feature.delivery.Delivery;
import com.ironsource.aura.sdk.feature.delivery.database.ApkDeliveryDBItem;
import com.ironsource.aura.sdk.feature.delivery.database.PlayDownloadDBItem;
import com.ironsource.aura.sdk.feature.offers.Offers;
import com.ironsource.aura.sdk.feature.settings.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import stubserver.StubServer;

/**
 * What Aura's constructor builds after its token gate (which stays closed: no token is made), built
 * the same way from values the test supplies: the endpoint is the stub server's /aura.
 */
final class BehindTheGate {

    static final String API_TOKEN = "stub-api-token";

    final Context context = RuntimeEnvironment.getApplication();
    final StubServer server;
    final ClientDescriptor clientDescriptor;
    final Settings settings;
    final Offers offers;
    final Delivery delivery;

    BehindTheGate(StubServer server, long settingsTtl, long settingsSoftTtl) {
        this.server = server;
        String endpoint = server.baseUrl() + "/aura";
        // No Play services here: the advertising id service refuses the bind, and the descriptor's
        // fallback (no GAID) runs at once.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        AnalyticsReportManager.getInstance().init(context, "stub-bi-token");
        AnalyticsReportManager.getInstance().overrideEndPoint(server.baseUrl() + "/analytics", server.baseUrl() + "/analytics/bulk");
        ActiveAndroid.initialize(new Configuration.Builder(context)
                .setDatabaseName("aura_sdk.db")
                .setDatabaseVersion(4)
                .addModelClass(ApkDeliveryDBItem.class)
                .addModelClass(PlayDownloadDBItem.class)
                .create(), false);
        clientDescriptor = new ClientDescriptor(context, "stub-brand", "stub-customer", "stub");
        settings = new Settings(context, API_TOKEN, endpoint, clientDescriptor, settingsTtl, settingsSoftTtl);
        offers = new Offers(context, API_TOKEN, endpoint, clientDescriptor);
        delivery = new Delivery(context);
    }

    /**
     * Runs the call on a worker thread while the main looper delivers what Volley and AsyncTasks post.
     */
    static <T> T onWorker(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        awaitOnMain(task::isDone);
        return task.get();
    }

    /** Idles the main looper until the condition holds (60 s at most). */
    static void awaitOnMain(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Runs the intent services started so far, as Android would deliver them, in order. */
    @SuppressWarnings("unchecked")
    void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildIntentService(service, intent).create().handleIntent();
        }
    }
}
