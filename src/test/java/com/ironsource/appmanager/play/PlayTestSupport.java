package com.ironsource.appmanager.play;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ironsource.appmanager.analytics.AnalyticsReporter;
import com.ironsource.appmanager.analytics.AnalyticsTracker;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** What the play tests share: the network, analytics recorded, a WebView that browses. */
final class PlayTestSupport {

    private PlayTestSupport() {
    }

    /** The active network, connected, of that type (TYPE_WIFI or TYPE_MOBILE). */
    static void setNetwork(Application app, int type) {
        final NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /** Records every analytics call as "method event/action". */
    static List<String> recordAnalytics() {
        final List<String> calls = new CopyOnWriteArrayList<>();
        AnalyticsTracker.getInstance().addReporter((AnalyticsReporter) Proxy.newProxyInstance(
                AnalyticsReporter.class.getClassLoader(), new Class<?>[] {AnalyticsReporter.class}, (proxy, method, args) -> {
                    Object first = args == null ? null : args[0];
                    if (first instanceof AnalyticsTracker.ErrorInfo) {
                        first = ((AnalyticsTracker.ErrorInfo) first).error;
                    }
                    calls.add(method.getName() + " " + first);
                    return method.getReturnType() == int.class ? 0 : null;
                }));
        return calls;
    }

    /**
     * What a WebView does with the URL it was told to load: follows the server's redirects, asking
     * the client about each, and tells the client when a page finished.
     */
    static void browse(WebView view) throws Exception {
        final ShadowWebView shadow = shadowOf(view);
        final WebViewClient client = shadow.getWebViewClient();
        String url = shadow.getLastLoadedUrl();
        client.onPageStarted(view, url, null);
        while (true) {
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            final int status = connection.getResponseCode();
            final String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (status / 100 != 3) {
                client.onPageFinished(view, url);
                return;
            }
            url = URI.create(url).resolve(location).toString();
            if (client.shouldOverrideUrlLoading(view, url)) {
                return;
            }
            client.onPageStarted(view, url, null);
        }
    }

    static Object get(Object target, String name) throws Exception {
        final Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

}
