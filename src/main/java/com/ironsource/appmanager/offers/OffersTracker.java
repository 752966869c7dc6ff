/*
 * Sends a tracking hit by adding the event as query parameter "e" to the given URL and issuing a
 * GET through the shared OkHttp client. The call is asynchronous, so the caller never waits for
 * the response. An empty URL or event, or a URL that HttpUrl cannot parse, is logged and dropped,
 * and network failures are only logged.
 */
package com.ironsource.appmanager.offers;

import android.text.TextUtils;

import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.utils.HttpClientHolder;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class OffersTracker {

    public static void sendTrackingEvent(String packageName, String trackingUrl, String event) {
        if (TextUtils.isEmpty(trackingUrl) || TextUtils.isEmpty(event)) {
            Logger.error("trackingUrl or event is empty, trackingUrl= " + trackingUrl + "| ,event= " + event);
            return;
        }

        Logger.debug("packageName= " + packageName + "| trackingUrl= " + trackingUrl + " | event= " + event);

        final OkHttpClient okHttpClient = HttpClientHolder.getClient();

        final HttpUrl httpTrackingUrl = HttpUrl.parse(trackingUrl);
        if (httpTrackingUrl == null) {
            Logger.error("trackingUrl could not be parsed, trackingUrl= " + trackingUrl);
            return;
        }
        // addQueryParameter encodes the value and keeps any existing parameters. For example, a
        // URL with ?a=1 and the event install becomes ?a=1&e=install.
        final HttpUrl trackingUrlToInvoke = httpTrackingUrl.newBuilder().addQueryParameter("e", event).build();
        Logger.debug("trackingUrlToInvoke: " + trackingUrlToInvoke);

        final Request request = new Request.Builder()
                .url(trackingUrlToInvoke)
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Logger.error(e.getMessage());
                Logger.logException(e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                Logger.logCall();
                if (response.isSuccessful()) {
                    Logger.debug("tracking hit handled");
                }
                // The body is closed on every response, successful or not, which lets OkHttp
                // release the connection.
                response.body().close();
            }
        });
    }
}
