package com.ironsource.appmanager.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.oobe.OobeSettings;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for loading images, which adds Cloudinary's resizing parameters
 * to matching URLs so that the image is downloaded at the requested size
 *
 */
public abstract class ImageLoaderHelper {

    // Regex for cloudinary URL, used as a pattern to determine if the URL format
    // is the correct format for resizing, and also will determine where to insert
    // the resizing parameters
    private static final Pattern IMAGE_URL_PATTERN = Pattern.compile(
            "^https?://(media-res\\.vendor|media-res\\.cloudinary)\\.example/image/\\w+");

    /**
     * Built on first request and then reused by every method that falls back to the default
     * options.
     */
    private static DisplayImageOptions defaultOptions;

    /**
     * Returns the default options for this image loader helper.<br/>
     * If other options are required, use {@link #newOptionsBuilder()}
     */
    public static DisplayImageOptions getDefaultOptions() {
        if (defaultOptions == null) {
            defaultOptions = newOptionsBuilder().build();
        }
        return defaultOptions;
    }

    /**
     * Returns a new options builder with the default settings of this helper applied
     */
    public static DisplayImageOptions.Builder newOptionsBuilder() {
        // Each call returns a fresh builder, so callers can change it without affecting the shared
        // default options.
        return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true);
    }

    public static void displayImageResized(String imageUrl, ImageView imageView,
                                           int maxWidth, int maxHeight) {
        displayImageResized(imageUrl, imageView, maxWidth, maxHeight, ImageLoaderHelper.getDefaultOptions());
    }

    public static void displayImageResized(String imageUrl, ImageView imageView,
                                           int maxWidth, int maxHeight, DisplayImageOptions options) {
        // A single no-op listener is created on first use and shared by all calls through this
        // overload.
        if (defaultListener == null) {
            defaultListener = new NoOpImageListener();
        }
        displayImageResized(imageUrl, imageView, maxWidth, maxHeight, options, defaultListener);
    }

    public static void displayImageResized(final String imageUrl,
            ImageView imageView, int maxWidth, int maxHeight, DisplayImageOptions options,
            ImageLoadingListener listener) {
        // The loader only ever sees the resized URL. The same image requested at two sizes is
        // fetched and cached as two different URLs.
        final String resizedUrl = buildResizedUrl(imageUrl, maxWidth, maxHeight);
        ImageLoader.getInstance().displayImage(resizedUrl, imageView, options, listener);
    }

    public static void preloadImageResized(final String imageUrl, int maxWidth, int maxHeight) {
        final String resizedUrl = buildResizedUrl(imageUrl, maxWidth, maxHeight);
        ImageLoader.getInstance().loadImage(resizedUrl, getDefaultOptions(), new NoOpImageListener());
    }

    public static void preloadImage(String imageUrl, DisplayImageOptions options, ImageLoadingListener listener) {
        // Passing -1 for both sizes means no resize parameters are added, but an empty URL is
        // still logged by buildResizedUrl.
        final String resizedUrl = buildResizedUrl(imageUrl, -1, -1);
        ImageLoader.getInstance().loadImage(resizedUrl, options, listener);
    }

    public static void preloadImage(String imageUrl) {
        preloadImage(imageUrl, getDefaultOptions(), new NoOpImageListener());
    }

    public static void displayImage(final String imageUrl, ImageView imageView, DisplayImageOptions options, ImageLoadingListener listener) {
        final String resizedUrl = buildResizedUrl(imageUrl, -1, -1);
        ImageLoader.getInstance().displayImage(resizedUrl, imageView, options, listener);
    }

    public static void displayImage(final String imageUrl, ImageView imageView, DisplayImageOptions options) {
        displayImage(imageUrl, imageView, options, new NoOpImageListener());
    }

    public static void displayImage(final String imageUrl, ImageView imageView) {
        displayImage(imageUrl, imageView, getDefaultOptions());
    }

    public static Bitmap getCachedBitmap(final String imageUrl) {
        final String resizedUrl = buildResizedUrl(imageUrl, -1, -1);
        return ImageLoader.getInstance().loadImageSync(resizedUrl, getDefaultOptions());
    }

    public static Bitmap getCachedBitmapResized(String imageUrl, int maxWidth, int maxHeight) {
        final String resizedUrl = buildResizedUrl(imageUrl, maxWidth, maxHeight);
        // The size is also passed to the loader, so the decoded bitmap is bounded even when the
        // URL is left unchanged.
        ImageSize resizeSize = new ImageSize(maxWidth, maxHeight);
        return ImageLoader.getInstance().loadImageSync(resizedUrl, resizeSize, getDefaultOptions());
    }


    /**
     * Width and height must match the ones used when the image was loaded, because the lookup uses
     * the same resized URL.
     */
    public static boolean isImageCached(String imageUrl, int width, int height) {
        final ImageLoader imageLoader = ImageLoader.getInstance();
        // Check disk cache (i.e. sd card)
        final String imageUrlResized = buildResizedUrl(imageUrl, width, height);
        boolean isImageInDiskCache = false;
        final File cachedFile = DiskCacheUtils.findInCache(imageUrlResized, imageLoader.getDiskCache());
        if (cachedFile != null) {
            // A disk entry only counts if it decodes into a drawable, so an unreadable file
            // reports as not cached.
            isImageInDiskCache = (Drawable.createFromPath(cachedFile.getPath()) != null);
        }
        Logger.debug("isImageInDiskCache = " + isImageInDiskCache + " , imageUrl: " + imageUrlResized);

        // Check memory cache
        boolean isImageInMemoryCache = false;
        if (!MemoryCacheUtils.findCachedBitmapsForImageUri(imageUrlResized, imageLoader.getMemoryCache()).isEmpty()) {
            // Has a bitmap in the cache for this image.
            isImageInMemoryCache = true;
        }

        Logger.debug("isImageInMemoryCache = " + isImageInMemoryCache + " , imageUrl: " + imageUrlResized);
        // Being present in either cache is enough.
        return isImageInDiskCache || isImageInMemoryCache;
    }

    /**
     * Ignores every callback. Used wherever the caller does not need the load result.
     */
    public static class NoOpImageListener implements ImageLoadingListener {

        @Override
        public void onLoadingStarted(String s, View view) {
        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {
        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
        }

        @Override
        public void onLoadingCancelled(String s, View view) {
        }
    }

    private static NoOpImageListener defaultListener;



    /**
     * Builds a new image url with cloudinary's resizing parameters, if the url
     * is in the cloudinary url format
     *
     * @param url       The url to build the cloudinary url upon
     * @param maxWidth  Optional max width of the image</br>
     *                  pass -1 to not resize according to width
     * @param maxHeight Optional max height of the image</br>
     *                  pass -1 to not resize according to height
     * @return The resized url
     */
    public static String buildResizedUrl(String url, int maxWidth, int maxHeight) {
        // A null or empty URL is logged as an exception but not thrown, and is returned as given.
        if (TextUtils.isEmpty(url)) {
            Logger.debug("empty url: " + url);
            Logger.logException(new IllegalArgumentException("url is " + ((url == null) ? "null" : "empty")));
            return url;
        }

        boolean isCloudinaryEnabled = APEAPIManager.INSTANCE.getFeeds().getBoolean(OobeSettings.ConfigKeys.CLOUDINARY_ENABLED);
        if (!isCloudinaryEnabled) {
            // cloudinary is not enabled, thus cannot resize the image
            return url;
        }

        // Zero or negative on both sides means no resizing. One positive side is enough to resize.
        if (maxHeight <= 0 && maxWidth <= 0) {
            // no resizing options
            return url;
        }

        // The pattern is anchored at the start. For example, "<prefix>/image/upload/v1/a.jpg" with
        // height 100 and width 50 becomes "<prefix>/image/upload/h_100,w_50/v1/a.jpg".
        Matcher matcher = IMAGE_URL_PATTERN.matcher(url);
        // Find if its even a cloudinary URL
        if (!matcher.find()) {
            return url;
        }

        // Add the resizing parameters to the URL
        final int insertLocation = matcher.end();
        final StringBuilder paramsStringBuilder = new StringBuilder();
        // When both sizes are set, height comes first, joined to width by a comma within one path
        // segment.
        if (maxHeight > 0) {
            paramsStringBuilder.append("/h_").append(maxHeight);
            if (maxWidth > 0) {
                paramsStringBuilder.append(",w_").append(maxWidth);
            }
        } else if (maxWidth > 0) {
            paramsStringBuilder.append("/w_").append(maxWidth);
        }

        final StringBuilder urlBuilder = new StringBuilder(url);
        urlBuilder.insert(insertLocation, paramsStringBuilder);
        return urlBuilder.toString();
    }



    /**
     * Custom ImageDownloader that downloads the image from a URL using the provided OkHttp client
     */
    @SuppressWarnings("WeakerAccess")
    public static class OkHttpImageDownloader extends BaseImageDownloader {

        private OkHttpClient httpClient;

        /**
         * The client comes from the caller, so timeouts and other connection settings are whatever
         * that client has.
         */
        public OkHttpImageDownloader(Context context, OkHttpClient httpClient) {
            super(context);
            this.httpClient = httpClient;
        }

        @Override
        protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
            Request request = new Request.Builder().url(imageUri).build();
            // Runs the request synchronously and hands the body stream back unread. The extra
            // argument is not used.
            return httpClient.newCall(request).execute().body().byteStream();
        }
    }
}
