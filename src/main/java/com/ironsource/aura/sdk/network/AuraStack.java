/*
 * HTTP stack for the shared Volley queue. It first refuses requests that the current network
 * settings forbid, then sends the request either through a ConnectionProvider that is itself an
 * HttpStack or through HurlStack, and logs the elapsed time. The roaming and mobile-data flags are
 * read from VolleyRequestManager on every request, so changing them affects later requests without
 * rebuilding the stack. When the provider is not an HttpStack, it can still supply the raw
 * connection through createConnection.
 */
package com.ironsource.aura.sdk.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.ironsource.aura.sdk.api.ConnectionProvider;
import com.ironsource.aura.sdk.log.ALog;
import com.ironsource.aura.sdk.network.volley.ConnectionNotAllowedException;
import com.ironsource.aura.sdk.network.volley.VolleyRequestManager;
import com.ironsource.aura.sdk.utils.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.http.HttpResponse;

public class AuraStack extends HurlStack {

    private Context context;
    private final ConnectionProvider connectionProvider;

    public AuraStack(Context context, ConnectionProvider connectionProvider) {
        this.context = context;
        this.connectionProvider = connectionProvider;
    }

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {

        long startTime = System.nanoTime();
        // Runs before any connection is opened, so a forbidden request throws
        // ConnectionNotAllowedException without any network traffic.
        checkNetworkAllowed();
        String url = Utils.getBaseUrl(request.getUrl());
        ALog.INSTANCE.d("Requesting " + url + "...");

        HttpResponse httpResponse;
        // A provider that implements HttpStack takes over the whole request, so createConnection
        // below is not reached on this path.
        if(connectionProvider instanceof HttpStack) {
            httpResponse = ((HttpStack) connectionProvider).performRequest(request, additionalHeaders);
        } else {
            httpResponse = super.performRequest(request, additionalHeaders);
        }

        // The measured time covers the permission check as well as the full request.
        ALog.INSTANCE.logPerformance(url + (request.isCanceled() ? "[CANCELLED]" : " completed"), startTime);
        return httpResponse;
    }

    private void checkNetworkAllowed() throws ConnectionNotAllowedException {
        // The roaming flag defaults to false, so roaming is blocked unless enabled; because this
        // check comes first, a roaming mobile connection reports the roaming message.
        if(!VolleyRequestManager.INSTANCE.isAllowedOverRoaming() && Utils.isRoamingNetwork(context)) {
            throw new ConnectionNotAllowedException("Roaming not allowed");
        }
        if(!VolleyRequestManager.INSTANCE.isAllowedOverMobileData() && Utils.isConnectedToMobileNetwork(context)) {
            throw new ConnectionNotAllowedException("Not allowed over mobile data");
        }
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        // With a null provider, the plain HurlStack connection is used.
        return (connectionProvider != null) ? connectionProvider.getConnection(url) : super.createConnection(url);
    }
}
