/*
 * Supplies a Retrofit RestAdapter builder preset with an endpoint and a transport client, plus one
 * lazily created OkHttpClient shared by every caller of getHttpClient.
 */
package com.ironsource.apeapi.api;

import com.ironsource.apeapi.internal.log.APELogManager;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.client.Client;

class HttpClientFactory
{
    private static OkHttpClient httpClient;

    static RestAdapter.Builder createRestAdapterBuilder(String baseUrl, Client client) {

        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setEndpoint(baseUrl)
                .setClient(client);

        // Full request and response logging is turned on only when developer logs are enabled.
        if (APELogManager.ENABLE_DEVELOPER_LOGS) {
            builder.setLogLevel(RestAdapter.LogLevel.FULL);
        }

        return builder;
    }

    /**
     * Synchronized so that concurrent first calls create only one client. Later calls return the
     * same instance.
     */
    static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            initHttpClient();
        }

        return httpClient;
    }

    private static void initHttpClient() {

        httpClient = new OkHttpClient();

        // The connect and read timeouts are both 20000 ms, which is 20 seconds.
        httpClient.setConnectTimeout(20000L, TimeUnit.MILLISECONDS);
        httpClient.setReadTimeout(20000L, TimeUnit.MILLISECONDS);
    }

}
