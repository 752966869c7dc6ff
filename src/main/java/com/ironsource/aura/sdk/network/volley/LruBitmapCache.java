/*
 * In-memory bitmap cache for Volley's ImageLoader, built on an LruCache that evicts the least
 * recently used bitmaps once their total size exceeds the limit.
 */
package com.ironsource.aura.sdk.network.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.android.volley.toolbox.ImageLoader;
import android.util.LruCache;

public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public LruBitmapCache(int maxSize) {
        super(maxSize);
    }

    public LruBitmapCache(Context ctx) {
        this(getCacheSize(ctx));
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Counts each bitmap's pixel bytes, so maxSize is measured in bytes rather than entries.
        return value.getRowBytes() * value.getHeight();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }

    public static int getCacheSize(Context ctx) {
        final DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        final int screenWidth = displayMetrics.widthPixels;
        final int screenHeight = displayMetrics.heightPixels;
        // 4 bytes per pixel
        final int screenBytes = screenWidth * screenHeight * 4;
        // Room for three full-screen bitmaps, e.g. a 1080x1920 screen gives 8294400 bytes per
        // screen and 24883200 in all.
        return screenBytes * 3;
    }
}
