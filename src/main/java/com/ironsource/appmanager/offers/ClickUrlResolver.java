package com.ironsource.appmanager.offers;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ironsource.apeapi.internal.util.MarketUrlUtils;
import com.ironsource.appmanager.logging.Logger;

import java.text.MessageFormat;

/**
 * Turns an offer click URL into the Google Play URL of its package. The click URL's redirects are
 * followed in an off-screen WebView until a Play URL for the package appears. A page that finishes
 * (or fails) without one is given the validation delay for a further redirect; after that the
 * attempt has failed and the click URL is loaded again, up to the maximum number of attempts. A
 * Play URL of another package ends resolving at once. Callbacks are posted to the handler given to
 * {@link #resolve}.
 */
public class ClickUrlResolver {

    /**
     * onFailed tells of an attempt that failed and is tried again; onAttemptFailed tells of the
     * last failure, after which nothing more is tried. "attempt" reads e.g. "attempt 2 of 3".
     */
    public interface ResolveCallback {
        void onStarted();

        void onResolved(String appPackage, String originalUrl, String resolvedUrl, String attempt, long totalResolvingTime);

        void onAttemptFailed(String appPackage, String originalUrl, String recentUrl, String failureReason,
                             String attempt, long totalResolvingTime);

        void onFailed(String appPackage, String originalUrl, String recentUrl, String failureReason,
                      String attempt, long timeElapsed);

        void onPageLoaded();
    }

    private final Context context;
    private final long pageFinishedValidationDelay;
    private final int maxNumOfAttempts;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private WebView webView;
    private String appPackage;
    private String clickUrl;
    private Handler callbackHandler;
    private ResolveCallback callback;
    private int attempt;
    private long startTime;
    private boolean finished;

    public ClickUrlResolver(Context context, long pageFinishedValidationDelay, int maxNumOfAttempts) {
        this.context = context.getApplicationContext();
        this.pageFinishedValidationDelay = pageFinishedValidationDelay;
        this.maxNumOfAttempts = maxNumOfAttempts;
    }

    public void resolve(final String appPackage, final String clickUrl, Handler callbackHandler, final ResolveCallback callback) {
        this.appPackage = appPackage;
        this.clickUrl = clickUrl;
        this.callbackHandler = callbackHandler;
        this.callback = callback;
        this.attempt = 0;
        this.finished = false;
        this.startTime = SystemClock.elapsedRealtime();

        post(new Runnable() {
            @Override
            public void run() {
                callback.onStarted();
            }
        });
        // the click URL may already be the Play URL
        if (!checkUrl(clickUrl)) {
            loadClickUrl();
        }
    }

    /**
     * Stops resolving; no callback follows.
     */
    public void cancel() {
        finished = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                mainHandler.removeCallbacksAndMessages(null);
                if (webView != null) {
                    webView.stopLoading();
                    webView.destroy();
                    webView = null;
                }
            }
        });
    }

    /**
     * Ends resolving if the URL is a Play URL: resolved when it names the package, failed when it
     * names another. Returns whether it was a Play URL.
     */
    private boolean checkUrl(final String url) {
        if (!MarketUrlUtils.isDirectPlayUrl(url)) {
            return false;
        }
        final String playUrl = MarketUrlUtils.normalize(url);
        final String attemptDescription = describeAttempt();
        final long time = elapsed();
        finished = true;
        if (appPackage.equals(Uri.parse(playUrl).getQueryParameter("id"))) {
            Logger.debug("resolved: " + playUrl);
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onResolved(appPackage, clickUrl, playUrl, attemptDescription, time);
                }
            });
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onAttemptFailed(appPackage, clickUrl, url, "google play url of another app",
                            attemptDescription, time);
                }
            });
        }
        return true;
    }

    private void loadClickUrl() {
        attempt++;
        final int thisAttempt = attempt;
        Logger.debug(describeAttempt() + " to resolve url " + clickUrl);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (finished) {
                    return;
                }
                if (webView == null) {
                    createWebView();
                } else {
                    webView.stopLoading();
                }
                webView.setWebViewClient(new ResolvingWebViewClient(thisAttempt));
                webView.loadUrl(clickUrl);
            }
        });
    }

    private void createWebView() {
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    private void post(Runnable runnable) {
        callbackHandler.post(runnable);
    }

    private String describeAttempt() {
        return "attempt " + attempt + " of " + maxNumOfAttempts;
    }

    private long elapsed() {
        return SystemClock.elapsedRealtime() - startTime;
    }

    /**
     * One client per attempt; it stays silent once its attempt is over.
     */
    private class ResolvingWebViewClient extends WebViewClient {

        private final int clientAttempt;
        private Runnable validation;

        ResolvingWebViewClient(int clientAttempt) {
            this.clientAttempt = clientAttempt;
        }

        private boolean isCurrent() {
            return !finished && clientAttempt == attempt;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            cancelValidation();
            // a Play URL is never loaded in the WebView
            return isCurrent() && checkUrl(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            cancelValidation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (!isCurrent()) {
                return;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onPageLoaded();
                }
            });
            scheduleValidation("Page finished but no valid google url found", url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (isCurrent()) {
                scheduleValidation(MessageFormat.format("Received Error - {0} - {1}", errorCode, description), failingUrl);
            }
        }

        private void scheduleValidation(final String reason, final String url) {
            cancelValidation();
            validation = new Runnable() {
                @Override
                public void run() {
                    if (isCurrent()) {
                        onAttemptOver(reason, url);
                    }
                }
            };
            mainHandler.postDelayed(validation, pageFinishedValidationDelay);
        }

        private void cancelValidation() {
            if (validation != null) {
                mainHandler.removeCallbacks(validation);
                validation = null;
            }
        }
    }

    private void onAttemptOver(final String reason, final String url) {
        final String attemptDescription = describeAttempt();
        final long time = elapsed();
        if (attempt < maxNumOfAttempts) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailed(appPackage, clickUrl, url, reason, attemptDescription, time);
                }
            });
            loadClickUrl();
        } else {
            finished = true;
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onAttemptFailed(appPackage, clickUrl, url, reason, attemptDescription, time);
                }
            });
        }
    }
}
