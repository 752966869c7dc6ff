package com.ironsource.appmanager.play;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.ironsource.appmanager.app.StartHost;
import com.ironsource.appmanager.app.StubServerTest;
import com.ironsource.appmanager.offers.ClickUrlResolver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

/** The rules of the click-URL resolving that the Play offer jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlayRulesTest extends StubServerTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartHost.await(StartHost::prepared);
    }

    @Test
    public void resolverRetriesAPageWithoutPlayUrlThenGivesUpAndStopsAtAnotherAppsPlayUrl() throws Exception {
        // a page that never leads to Play: one retry report per attempt but the last, then the final failure
        assertEquals("[started, page, failed attempt 1 of 3, page, failed attempt 2 of 3, page, attemptFailed attempt 3 of 3]",
                resolve("com.stubapps.quicknotes", server.baseUrl() + "/apeapi/privacy.html").toString());
        // a click URL leading to another app's Play page ends at once
        assertEquals("[started, attemptFailed attempt 1 of 3]",
                resolve("com.stubapps.skycast", server.baseUrl() + "/apeapi/click/com.stubapps.tunebox").toString());
        // and one leading to the app's own page resolves to it
        assertEquals("[started, resolved market://details?id=com.stubapps.skycast&referrer=utm_source%3Dstub]",
                resolve("com.stubapps.skycast", server.baseUrl() + "/apeapi/click/com.stubapps.skycast").toString());
    }

    /** Runs a resolver as the shortcut screen does (2 s validation delay, 3 attempts) and lists its callbacks. */
    private List<String> resolve(String packageName, String clickUrl) throws Exception {
        final List<String> calls = new ArrayList<>();
        final ClickUrlResolver resolver = new ClickUrlResolver(app, 2000L, 3);
        resolver.resolve(packageName, clickUrl, new Handler(Looper.getMainLooper()), new ClickUrlResolver.ResolveCallback() {
            @Override
            public void onStarted() {
                calls.add("started");
            }

            @Override
            public void onResolved(String appPackage, String originalUrl, String resolvedUrl, String attempt, long time) {
                calls.add("resolved " + resolvedUrl);
            }

            @Override
            public void onAttemptFailed(String appPackage, String originalUrl, String recentUrl, String reason, String attempt, long time) {
                calls.add("attemptFailed " + attempt);
            }

            @Override
            public void onFailed(String appPackage, String originalUrl, String recentUrl, String reason, String attempt, long time) {
                calls.add("failed " + attempt);
            }

            @Override
            public void onPageLoaded() {
                calls.add("page");
            }
        });
        for (int i = 0; i < 5 && !String.valueOf(calls).matches(".*(resolved|attemptFailed).*"); i++) {
            ShadowLooper.idleMainLooper();
            PlayTestSupport.browse((WebView) PlayTestSupport.get(resolver, "webView"));
            ShadowLooper.idleMainLooper();
            ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        }
        return calls;
    }
}
