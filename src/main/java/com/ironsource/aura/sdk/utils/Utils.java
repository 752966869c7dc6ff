package com.ironsource.aura.sdk.utils;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Patterns;

import com.google.gson.Gson;
import com.ironsource.aura.sdk.feature.delivery.GooglePlayWebUrlException;
import com.ironsource.aura.sdk.feature.delivery.GooglePlayWrongAppReferredException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Static helpers shared by the SDK's features.
 */
public class Utils {

    private static final Gson sharedGson = new Gson();

    public static Gson getSharedGson() {
        return sharedGson;
    }

    public static boolean isValidUrl(String url) {
        return url != null && Patterns.WEB_URL.matcher(url).matches();
    }

    public static void enableComponent(Context context, Class<?> component) {
        setComponentState(context, component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    public static void disableComponent(Context context, Class<?> component) {
        setComponentState(context, component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    private static void setComponentState(Context context, Class<?> component, int state) {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, component), state,
                PackageManager.DONT_KILL_APP);
    }

    public static String getApplicationVersionName(Context context) {
        PackageInfo info = getPackageInfo(context, context.getPackageName());
        return info != null ? info.versionName : null;
    }

    public static int getApplicationVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context, context.getPackageName());
        return info != null ? info.versionCode : -1;
    }

    /**
     * The version code of an installed package, -1 when it is not installed.
     */
    public static long getApplicationVersionCode(Context context, String packageName) {
        PackageInfo info = getPackageInfo(context, packageName);
        return info != null ? info.versionCode : -1;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return getPackageInfo(context, packageName) != null;
    }

    private static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String[] getJsonFieldNames(JSONObject jsonObject) {
        List<String> names = new ArrayList<>();
        for (Iterator<String> keys = jsonObject.keys(); keys.hasNext(); ) {
            names.add(keys.next());
        }
        return names.toArray(new String[0]);
    }

    /**
     * Throws when called on the main thread, for the calls that block on the network.
     */
    public static void verifyWorkerThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("This method must not be called on the main thread");
        }
    }

    public static boolean isAtLeastAPIVersion(int apiVersion) {
        return Build.VERSION.SDK_INT >= apiVersion;
    }

    /**
     * Turns a Google Play app url (market://details?id=... or https://play.google.com/store/apps/details?id=...)
     * into the market url that opens the Play app, keeping its query (referrer and the like).
     *
     * @throws GooglePlayWebUrlException          the url is not a Play app url
     * @throws GooglePlayWrongAppReferredException the url is a Play app url of another package
     */
    public static String convertToGooglePlayAppUrl(String packageName, String url)
            throws GooglePlayWebUrlException, GooglePlayWrongAppReferredException, URISyntaxException {
        URI uri = new URI(url);
        String scheme = uri.getScheme();
        boolean market = "market".equals(scheme) && "details".equals(uri.getHost());
        boolean web = ("http".equals(scheme) || "https".equals(scheme)) && "play.google.com".equals(uri.getHost())
                && "/store/apps/details".equals(uri.getPath());
        String id = (market || web) ? Uri.parse(url).getQueryParameter("id") : null;
        if (id == null) {
            throw new GooglePlayWebUrlException("Not a Google Play app url: " + url);
        }
        if (!id.equals(packageName)) {
            throw new GooglePlayWrongAppReferredException("Google Play url of " + id + " instead of " + packageName + ": " + url);
        }
        return "market://details?" + uri.getRawQuery();
    }

    /**
     * Opens the url in the Play Store app, or in whatever handles it when the store is missing.
     */
    public static void openGooglePlayUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage("com.android.vending");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setPackage(null);
            context.startActivity(intent);
        }
    }

    /**
     * The url without its query and fragment, e.g. "http://host/apps/1?tk=a" gives "http://host/apps/1".
     */
    public static String getBaseUrl(String url) {
        int end = url.length();
        for (char c : new char[]{'?', '#'}) {
            int index = url.indexOf(c);
            if (index >= 0 && index < end) {
                end = index;
            }
        }
        return url.substring(0, end);
    }

    public static boolean isRoamingNetwork(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isRoaming();
    }

    public static boolean isConnectedToMobileNetwork(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
