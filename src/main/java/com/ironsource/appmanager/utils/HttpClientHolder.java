package com.ironsource.appmanager.utils;

import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

/**
 * Holds an OkHttpClient to be used by any class that needs it
 *
 */
@SuppressWarnings("WeakerAccess")
public class HttpClientHolder {
	
	private static OkHttpClient client;

    /** @return A shared OkHttpClient instance */
	public static synchronized OkHttpClient getClient() {
        // Created on first request with 15-second connect and read timeouts. Later calls return
        // that same instance.
        if (client == null) {
            client = new OkHttpClient();
            client.setConnectTimeout(15000, TimeUnit.MILLISECONDS);
            client.setReadTimeout(15000, TimeUnit.MILLISECONDS);
        }
		return client;
	}

}
