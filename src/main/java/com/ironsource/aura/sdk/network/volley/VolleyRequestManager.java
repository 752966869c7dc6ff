/*
 * Single shared owner of the Volley request queue, its disk cache, the image loader and the
 * network-permission flags. The queue is built lazily by the first call that needs it, using an
 * AuraStack inside BasicNetwork and one network thread, and every later call reuses it. Request
 * methods add to the queue and return at once, while loadIconSync blocks on a RequestFuture. The
 * connection provider is captured when the queue is built, so setConnectionProvider only takes
 * effect if called before that first call.
 */
package com.ironsource.aura.sdk.network.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.RequestFuture;
import com.ironsource.aura.sdk.api.ConnectionProvider;
import com.ironsource.aura.sdk.log.ALog;
import com.ironsource.aura.sdk.network.AuraStack;

import java.io.File;
import java.util.concurrent.ExecutionException;

public enum VolleyRequestManager {

    INSTANCE;

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private boolean allowedOverRoaming;
    private boolean allowedOverMobileData;
    private ConnectionProvider connectionProvider;

    VolleyRequestManager() {
        // Mobile data is allowed by default, while allowedOverRoaming keeps the boolean default of
        // false.
        allowedOverMobileData = true;
    }

    /**
     * Synchronized so that concurrent first calls build only one queue and one image loader.
     */
    private synchronized RequestQueue getRequestQueue(Context applicationContext) {
        if (requestQueue == null) {
            Network network = new BasicNetwork(new AuraStack(applicationContext.getApplicationContext(), connectionProvider));
            File cacheFile = new File(applicationContext.getCacheDir(), "volley");
            // Responses are cached on disk in a volley folder under the app cache directory,
            // capped at 52428800 bytes.
            Cache cache = new DiskBasedCache(cacheFile, 52428800);
            // A pool size of 1 gives a single network dispatcher, so requests reach the network
            // one at a time.
            requestQueue = new RequestQueue(cache, network, 1);
            requestQueue.start();
            // Created together with the queue, so getImageLoader returns null until some call has
            // built the queue.
            imageLoader = new ImageLoader(requestQueue, new LruBitmapCache(LruBitmapCache.getCacheSize(applicationContext)));
        }

        return requestQueue;
    }

    public <T> Request<T> performRequest(Context applicationContext, Request<T> request) {
        RequestQueue requestQueue = getRequestQueue(applicationContext);

        return requestQueue.add(request);
    }

    public Bitmap loadIconSync(Context context, String url) {
        // Zero width and height tell ImageRequest not to scale the image.
        return loadIconSync(context, url, 0, 0);
    }

    /**
     * Blocks until the bitmap arrives and returns null if the wait is interrupted or the request
     * fails; Volley delivers results on the main thread, so calling this from the main thread
     * would wait forever.
     */
    public Bitmap loadIconSync(Context context, String url, int maxWidth, int maxHeight) {
        RequestFuture<Bitmap> future = RequestFuture.newFuture();
        long startTime = System.nanoTime();
        Request<Bitmap> imageRequest = new ImageRequest(url, future, maxWidth, maxHeight, ImageView.ScaleType.CENTER_CROP, null, future);

        // The cache lookup only decides whether to log; the request is queued either way, and
        // Volley serves it from the cache when an entry exists.
        if (getCachedRequest(context, imageRequest) == null) {
            ALog.INSTANCE.d("Image is not cached - downloading image from server: " + url);
        }

        // Linking the queued request to the future lets a cancelled future cancel the request too.
        future.setRequest(performRequest(context, imageRequest));

        Bitmap response = null;
        try {
            response = future.get();
            ALog.INSTANCE.logPerformance("Loaded icon resource from " + url, startTime);
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }

        return response;
    }

    public void clearCache(Context applicationContext) {
        RequestQueue requestQueue = getRequestQueue(applicationContext);

        requestQueue.getCache().clear();
    }

    public <T> Cache.Entry getCachedRequest(Context applicationContext, Request<T> request) {
        RequestQueue requestQueue = getRequestQueue(applicationContext);

        return requestQueue.getCache().get(request.getCacheKey());
    }

    public void cancelRequests(Context context, RequestQueue.RequestFilter filter) {
        RequestQueue requestQueue = getRequestQueue(context);

        requestQueue.cancelAll(filter);
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public boolean isAllowedOverRoaming() {
        return allowedOverRoaming;
    }

    public void setAllowedOverRoaming(boolean allowedOverRoaming) {
        this.allowedOverRoaming = allowedOverRoaming;
    }

    public boolean isAllowedOverMobileData() {
        return allowedOverMobileData;
    }

    public void setAllowedOverMobileData(boolean allowedOverMobileData) {
        this.allowedOverMobileData = allowedOverMobileData;
    }

    public void setConnectionProvider(ConnectionProvider connectionProvider) {
        this.connectionProvider = connectionProvider;
    }

}
