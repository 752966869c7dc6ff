package com.ironsource.apeapi.internal.util;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Google Play store URLs: built from a package as market://details?id=<package>; the web form
 * https://play.google.com/store/apps/details?... is recognised and normalised to the market form.
 */
public class MarketUrlUtils {

    private static final String MARKET_PREFIX = "market://details?";
    private static final String[] WEB_PREFIXES = {
            "https://play.google.com/store/apps/details?", "http://play.google.com/store/apps/details?"};

    public static String buildPlayUrl(String packageName) {
        return MARKET_PREFIX + "id=" + packageName;
    }

    /**
     * Whether the URL opens the store itself (market or web form), so no redirect needs resolving.
     */
    public static boolean isDirectPlayUrl(String url) {
        return !TextUtils.isEmpty(url) && normalize(url).startsWith(MARKET_PREFIX);
    }

    /**
     * The market form of a web store URL, keeping its query (id, referrer); other URLs unchanged.
     */
    public static String normalize(String url) {
        String trimmed = url.trim();
        for (String prefix : WEB_PREFIXES) {
            if (trimmed.regionMatches(true, 0, prefix, 0, prefix.length())) {
                return MARKET_PREFIX + trimmed.substring(prefix.length());
            }
        }
        return trimmed;
    }

    /**
     * A market URL naming a package.
     */
    public static boolean isValidPlayUrl(String url) {
        if (TextUtils.isEmpty(url) || !url.startsWith(MARKET_PREFIX)) {
            return false;
        }
        return !TextUtils.isEmpty(Uri.parse(url).getQueryParameter("id"));
    }
}
