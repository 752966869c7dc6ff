package com.ironsource.aura.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.ironsource.aura.sdk.analytics.AnalyticsReportManager;
import com.ironsource.aura.sdk.feature.cd.ClientDescriptor;
import com.ironsource.aura.sdk.feature.delivery.Delivery;
import com.ironsource.aura.sdk.feature.delivery.database.ApkDeliveryDBItem;
import com.ironsource.aura.sdk.feature.delivery.database.PlayDownloadDBItem;
import com.ironsource.aura.sdk.feature.offers.Offers;
import com.ironsource.aura.sdk.feature.settings.Settings;

import org.robolectric.RuntimeEnvironment;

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
}
