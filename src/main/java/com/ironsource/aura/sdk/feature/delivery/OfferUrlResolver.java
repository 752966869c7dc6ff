/*
 * Turns an offer click URL into a Google Play app URL for one package by loading it in an
 * off-screen WebView and watching where it navigates. startResolving first tries to convert the
 * click URL directly. If that fails, loadClickUrl posts a page load to the main thread, and
 * ResolvingWebViewClient checks each URL the page navigates to. When a page finishes without a
 * Play URL, or a load error arrives, a timeout is scheduled. If no new page starts before the
 * timeout fires, the attempt fails and the load is retried until maxAttempts is reached. Every
 * outcome goes both to analytics, through the shared customDimensions map, and to the listener
 * through callbackHandler.
 */
package com.ironsource.aura.sdk.feature.delivery;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ironsource.aura.sdk.analytics.AnalyticsConsts;
import com.ironsource.aura.sdk.analytics.AnalyticsReportManager;
import com.ironsource.aura.sdk.log.ALog;
import com.ironsource.aura.sdk.utils.Utils;

import java.net.URISyntaxException;
import java.text.MessageFormat;

public class OfferUrlResolver {

    /**
     * How long to wait after a page finishes or errors before the attempt counts as failed.
     */
    private static final long DEFAULT_TIMEOUT_MILLIS = 2000L;
    private static final int DEFAULT_MAX_ATTEMPTS = 3;

    private final String packageName;
    private final String clickUrl;
    private final String source;
    private final String catalog;
    private final boolean preselected;
    /**
     * Kept as the application context, so the WebView and the error events hold no Activity.
     */
    private Context appContext;
    /**
     * Replaced on each startResolving call; every listener callback is posted here.
     */
    private Handler callbackHandler;
    private int maxAttempts;
    /**
     * Reset to 0 by startResolving and incremented at the start of each WebView load, so it counts
     * from 1 during loading.
     */
    private int attemptCount;
    /**
     * Shared by every analytics event of this instance. HIT_URL starts as the click URL and
     * becomes the resolved URL on success; HIT_NUMBER is overwritten with the latest attempt
     * description.
     */
    private SparseArray<String> customDimensions = new SparseArray<>();
    private OnResolveUrlListener resolveListener;
    /**
     * Created lazily on the main thread and reused across attempts; stop() halts it but never
     * releases it.
     */
    private WebView webView;
    private long timeoutMillis;
    /**
     * All WebView work, timeouts and retries are queued here on the main looper, so stop() can
     * clear them with one call.
     */
    private Handler mainHandler;

    public OfferUrlResolver(Context appContext, String packageName, String source, String catalog, boolean preselected, String clickUrl) {
        this(appContext, packageName, source, catalog, preselected, clickUrl, DEFAULT_TIMEOUT_MILLIS, DEFAULT_MAX_ATTEMPTS);
    }

    public OfferUrlResolver(Context appContext, String packageName, String source, String catalog, boolean preselected, String clickUrl, long timeoutMillis, int maxAttempts) {
        this.appContext = appContext.getApplicationContext();
        this.packageName = packageName;
        this.source = source;
        this.catalog = catalog;
        this.preselected = preselected;
        this.clickUrl = clickUrl;
        // A null click URL is rejected with an exception, so no handler is created and no event is
        // sent for it.
        if (clickUrl == null) {
            throw new IllegalArgumentException("clickUrl is null!");
        }
        this.maxAttempts = maxAttempts;
        this.timeoutMillis = timeoutMillis;
        this.mainHandler = new Handler(Looper.getMainLooper());

        customDimensions.put(AnalyticsConsts.CUSTOM_DIMENSION_HIT_INSTALL_TYPE, source);
        customDimensions.put(AnalyticsConsts.CUSTOM_DIMENSION_HIT_URL, clickUrl);
    }


    /**
     * Listener callbacks are delivered on the main thread by default.
     */
    public void startResolving(OnResolveUrlListener resolveListener) {
        startResolving(resolveListener, new Handler(Looper.getMainLooper()));
    }

    /**
     * Calling this again resets the attempt count and replaces the listener, so resolving restarts
     * from attempt 1.
     */
    public void startResolving(OnResolveUrlListener resolveListener, Handler callbackHandler) {
        this.resolveListener = resolveListener;
        this.attemptCount = 0;
        this.callbackHandler = callbackHandler;

        AnalyticsReportManager.getInstance().reportEventConversion(
                "click url resolving - start",
                packageName,
                source,
                catalog,
                preselected,
                customDimensions);

        // If the direct conversion succeeds, no WebView is created and attemptCount stays 0, so
        // the success reports "attempt 0 of 3" with the defaults.
        try {
            //The click url may already be a valid google play url, in which case no resolving is needed
            String googlePlayAppUrl = Utils.convertToGooglePlayAppUrl(packageName, clickUrl);
            ALog.INSTANCE.d("click URL is already a valid google play url, no need for resolving: " + clickUrl);
            onUrlResolved(googlePlayAppUrl);
        } catch (GooglePlayWebUrlException e) {
            ALog.INSTANCE.d("clickURL needs to be resolved");
            loadClickUrl();
        } catch (URISyntaxException e) {
            ALog.INSTANCE.e(e.toString(), ALog.Scope.DEV);
            reportResolveFailed(clickUrl, clickUrl, e.toString(), describeAttempt());
        }
    }

    /**
     * The current load and any pending timeout or retry are stopped. The WebView itself is kept.
     */
    public void stop() {
        // A null token removes every pending callback on mainHandler: queued loads, retries and
        // timeouts. Callbacks already posted to a different callbackHandler are not removed.
        mainHandler.removeCallbacksAndMessages(null);
        if (webView != null) {
            webView.stopLoading();
        }
    }

    /**
     * The counter goes up before the load is posted; for example, the first call logs "attempt 1
     * of 3".
     */
    private void loadClickUrl() {
        attemptCount++;
        ALog.INSTANCE.d(describeAttempt() + " to resolve url " + clickUrl);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // This runs inside the posted Runnable, so the WebView is always created and
                // driven on the main thread.
                if (webView == null) {
                    createWebView();
                } else {
                    // A reused WebView stops its previous load before the retry loads the click
                    // URL again.
                    webView.stopLoading();
                }
                // Each attempt gets a fresh client, so googlePlayUrlFound and the timeout task
                // start cleared.
                webView.setWebViewClient(new ResolvingWebViewClient());
                webView.loadUrl(clickUrl);
            }
        });
    }

    private void createWebView() {
        webView = new WebView(appContext);
        // JavaScript and DOM storage are enabled so that pages which redirect by script can still
        // navigate.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setSupportZoom(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setNeedInitialFocus(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    /**
     * The attempt description is captured now, because the listener runs later and attemptCount
     * could change in between.
     */
    private void onUrlResolved(final String resolvedUrl) {
        final String attemptDescription = describeAttempt();
        // Later events from this instance will carry the resolved URL instead of the click URL.
        customDimensions.put(AnalyticsConsts.CUSTOM_DIMENSION_HIT_NUMBER, attemptDescription);
        customDimensions.put(AnalyticsConsts.CUSTOM_DIMENSION_HIT_URL, resolvedUrl);
        AnalyticsReportManager.getInstance().reportEventConversion(
                "click url resolving - success",
                packageName,
                source,
                catalog,
                preselected,
                customDimensions);
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                resolveListener.onResolved(clickUrl, resolvedUrl, attemptDescription);
            }
        });
    }

    /**
     * A failure that will be retried: it sends an error event but no "fail" conversion, and only
     * calls onResolveAttemptFailed.
     */
    private void reportAttemptFailed(final String originalUrl, final String url, final String failureReason, final String attemptDescription) {
        customDimensions.put(AnalyticsConsts.CUSTOM_DIMENSION_HIT_NUMBER, attemptDescription);

        AnalyticsReportManager.EventError errorEvent = new AnalyticsReportManager.EventError(appContext, "offer url resolving error", failureReason);
        errorEvent.addCustomDimensions(customDimensions);
        AnalyticsReportManager.getInstance().reportEventError(errorEvent);

        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                resolveListener.onResolveAttemptFailed(originalUrl, url, failureReason, attemptDescription);
            }
        });
    }

    /**
     * The final failure: it sends an error event whose reason gets a "failureReason: " prefix,
     * then a "fail" conversion, then onFailed.
     */
    private void reportResolveFailed(final String originalUrl, final String url, final String failureReason, final String attemptDescription) {
        customDimensions.put(AnalyticsConsts.CUSTOM_DIMENSION_HIT_NUMBER, attemptDescription);

        AnalyticsReportManager.EventError errorEvent = new AnalyticsReportManager.EventError(appContext, "offer url resolving error", "failureReason: " + failureReason);
        errorEvent.addCustomDimensions(customDimensions);
        AnalyticsReportManager.getInstance().reportEventError(errorEvent);

        AnalyticsReportManager.getInstance().reportEventConversion(
                "click url resolving - fail",
                packageName,
                source,
                catalog,
                preselected,
                customDimensions);
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                resolveListener.onFailed(originalUrl, url, failureReason, attemptDescription);
            }
        });
    }

    /**
     * For example, "attempt 2 of 3".
     */
    private String describeAttempt() {
        return "attempt " + attemptCount + " of " + maxAttempts;
    }


    private class ResolvingWebViewClient extends WebViewClient {

        /**
         * Set once any Play URL is seen, whether for this app or another one; after that,
         * onPageFinished stops scheduling timeouts.
         */
        private boolean googlePlayUrlFound = false;
        private ResolveTimeoutTask timeoutTask;

        public ResolvingWebViewClient() {

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean isValidGooglePlayUrl = false;
            cancelTimeout();
            try {
                String googlePlayAppUrl = Utils.convertToGooglePlayAppUrl(packageName, url);
                ALog.INSTANCE.d("successfully resolved: " + url);
                googlePlayUrlFound = true;
                isValidGooglePlayUrl = true;
                onUrlResolved(googlePlayAppUrl);
            } catch (GooglePlayWrongAppReferredException e) {
                //a play url to a different app - fail immediately
                ALog.INSTANCE.e(e.toString());
                // A Play URL for another app ends resolving at once, with no retry.
                googlePlayUrlFound = true;
                isValidGooglePlayUrl = true;
                reportResolveFailed(clickUrl, url, e.toString(), describeAttempt());
            } catch (GooglePlayWebUrlException e) {
                //maybe not a google play link - continue to load
                ALog.INSTANCE.d("resolving...(" + url + ")");
            } catch (URISyntaxException e) {
                //invalid url? - continue to load
                ALog.INSTANCE.e(e.toString());
            }

            return isValidGooglePlayUrl;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failedUrl) {
            ALog.INSTANCE.d("errorCode:" + errorCode + ", description:" + description + ", failingUrl:" + failedUrl);
            super.onReceivedError(view, errorCode, description, failedUrl);
            scheduleTimeout(MessageFormat.format("Received Error - {0} - {1}", errorCode, description), failedUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            //a new page is loading -> cancel any pending timeout
            cancelTimeout();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Once a Play URL has been handled, a finishing page must not start a timeout that
            // would cause a retry.
            if (!googlePlayUrlFound) {
                scheduleTimeout("Page finished but no valid google url found", url);
            }
        }

        private void scheduleTimeout(String reason, String url) {
            // Any previous timeout is cancelled first, so at most one is pending per client.
            cancelTimeout();
            timeoutTask = new ResolveTimeoutTask(reason, url);
            mainHandler.postDelayed(timeoutTask, timeoutMillis);
        }

        private void cancelTimeout() {
            if (timeoutTask != null) {
                mainHandler.removeCallbacks(timeoutTask);
                timeoutTask = null;
            }
        }

        private class ResolveTimeoutTask implements Runnable {

            private String reason;
            private String url;

            private ResolveTimeoutTask(String reason, String url) {
                this.reason = reason;
                this.url = url;
            }

            @Override
            public void run() {
                // With 3 attempts, a timeout during attempt 1 or 2 reports that attempt and
                // retries. A timeout during attempt 3 is the final failure. The description is
                // taken before loadClickUrl increments the counter.
                if (attemptCount < maxAttempts) {
                    reportAttemptFailed(clickUrl, url, reason, describeAttempt());
                    //retry
                    loadClickUrl();
                } else {
                    //final failure
                    reportResolveFailed(clickUrl, url, reason, describeAttempt());
                }
            }
        }
    }


}
