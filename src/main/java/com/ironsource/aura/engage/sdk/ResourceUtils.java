package com.ironsource.aura.engage.sdk;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import java.io.InputStream;
import java.net.URL;

/**
 * Utilities class to help us extract details about the device resources.
 */
class ResourceUtils {

    /**
     * This method return the application resource ID.
     *
     * @param context      The context.
     * @param resourceName Name of the resource.
     * @param resourceType Resource type.
     * @return The ID of the resource.
     */
    static int getResourceId(Context context, String resourceName, String resourceType) {
        // -1 marks invalid input or lookup failure. getIdentifier itself returns 0 for an unknown
        // name, so callers must treat both as not found.
        int res = -1;
        String packageName = DeviceUtils.getPackageName(context);

        // For a null context the package name is "", so this check returns before context is
        // dereferenced.
        if (TextUtils.isEmpty(packageName) || context.getPackageManager() == null ||
            TextUtils.isEmpty(resourceName) ||
            TextUtils.isEmpty(resourceType)) {
            return res;
        }

        try {
            Resources resources = context.getPackageManager().
                                  getResourcesForApplication(packageName);
            if (resources != null) {
                res = resources.
                      getIdentifier(resourceName, resourceType, packageName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            EngageLog.error(e.getMessage());
        } catch (Exception e) {
            EngageLog.error(e.getMessage());
        }

        return res;
    }

    /**
     * Get the Uri of a specific resource.
     *
     * @param context      The context.
     * @param resourceId   The id of the resource.
     * @param shouldGetFom True to build the uri from the resource package, type and entry names,
     *                     False to build it from the resource id.
     * @return The resource uri.
     */
    static Uri getResourceUri(Context context, int resourceId, boolean shouldGetFom) {
        Uri uri = null;

        if (context == null) {
            return uri;
        }

        try {
            StringBuilder sb = new StringBuilder();

            if (shouldGetFom) {
                if (context.getResources() == null) {
                    return uri;
                }

                // An unknown id throws Resources.NotFoundException, which the outer catch turns
                // into a null result.
                String packageName = context.getResources().
                                     getResourcePackageName(resourceId);
                String type = context.getResources().getResourceTypeName(resourceId);
                String name = context.getResources().getResourceEntryName(resourceId);

                if (TextUtils.isEmpty(packageName) ||
                    TextUtils.isEmpty(type) ||
                    TextUtils.isEmpty(name)) {
                    return uri;
                }

                sb.append(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .append("://")
                .append(packageName)
                .append("/")
                .append(type)
                .append("/")
                .append(name);
            } else {
                if (TextUtils.isEmpty(context.getPackageName())) {
                    return uri;
                }

                sb.append(ContentResolver.SCHEME_ANDROID_RESOURCE).
                append("://").
                append(context.getPackageName()).
                append("/").
                append(resourceId);
            }

            if (!TextUtils.isEmpty(sb.toString())) {
                uri = Uri.parse(sb.toString());
            }
        } catch (Exception ignore) {
        }

        return uri;
    }

    /**
     * Load an Bitmap from a specific url.
     *
     * @param url The requested url.
     * @return The bitmap.
     */
    static Bitmap loadBitmapFromUrl(String url) {
        Bitmap bitmap = null;

        if (TextUtils.isEmpty(url)) {
            return bitmap;
        }
        InputStream inputStream = null;
        try {
            // This is a blocking network read, and on the main thread it throws and yields null. A
            // decode failure, or content that is not an InputStream, also yields null.
            inputStream = (InputStream) new URL(url).getContent();
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
            EngageLog.error(e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignore) {
                }
            }
        }

        return bitmap;
    }
}
