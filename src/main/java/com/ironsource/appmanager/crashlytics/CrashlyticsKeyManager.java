package com.ironsource.appmanager.crashlytics;

import com.ironsource.appmanager.logging.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A plain stand-in for the crash-reporting service of another company, which attaches custom keys
 * to crash reports: it keeps the keys in memory and logs them.
 */
public class CrashlyticsKeyManager {

    private static final CrashlyticsKeyManager INSTANCE = new CrashlyticsKeyManager();

    private final Map<String, String> keys = new ConcurrentHashMap<>();

    public static CrashlyticsKeyManager getInstance() {
        return INSTANCE;
    }

    public void setString(String key, String value) {
        keys.put(key, value);
        Logger.debug(key + " = " + value);
    }
}
