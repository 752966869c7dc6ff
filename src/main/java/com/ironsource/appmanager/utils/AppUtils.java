package com.ironsource.appmanager.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.apeapi.api.RemoteConfig;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.oobe.OobeSettings;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Locale;

public class AppUtils {

    /**
     * A component never set at runtime is taken to be in defaultState, the state its manifest
     * entry gives it.
     */
    public static boolean isComponentEnabled(Context context, Class<?> componentClass, int defaultState) {
        int state = context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, componentClass));
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            state = defaultState;
        }
        return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    public static void setComponentEnabled(Context context, Class<?> componentClass, boolean enabled) {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, componentClass),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * The device locale, e.g. "pt_BR".
     */
    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Brings the user back to the home screen once a flow activity has finished.
     */
    public static void initAppContext(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * False also when the package is not installed.
     */
    public static boolean isPackageEnabled(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isDownloadManagerEnabled(Context context) {
        return isPackageEnabled(context, "com.android.providers.downloads");
    }

    /**
     * True on OS versions up to addBadgeToShortcutMaxOSVersionCode while addBadgeToShortcutEnabled
     * is on: there shortcuts go through the badged shortcut activity.
     */
    public static boolean isUnsupportedOsVersion() {
        final RemoteConfig config = APEAPIManager.INSTANCE.getFeeds();
        return config.getBoolean(OobeSettings.ConfigKeys.ADD_BADGE_TO_SHORTCUT_ENABLED)
                && Build.VERSION.SDK_INT <= config.getInt(OobeSettings.ConfigKeys.ADD_BADGE_TO_SHORTCUT_MAX_OS_VERSION_CODE);
    }

    public static Object readObjectFromFile(String path) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
            return in.readObject();
        }
    }

    public static void writeObjectToFile(String path, Serializable object) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
            out.writeObject(object);
        }
    }

    public static void setupWebView(String url, WebView webView, WebChromeClient chromeClient, WebViewClient client) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(client);
        webView.loadUrl(url);
    }
}
