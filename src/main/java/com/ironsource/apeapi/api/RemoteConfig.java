package com.ironsource.apeapi.api;

import android.content.Context;

import com.google.gson.JsonElement;
import com.ironsource.apeapi.api.config.BooleanConfigKey;
import com.ironsource.apeapi.api.config.IntConfigKey;
import com.ironsource.apeapi.api.config.LongConfigKey;
import com.ironsource.apeapi.api.config.StringConfigKey;
import com.ironsource.apeapi.api.config.key.ConfigKey;
import com.ironsource.apeapi.internal.callback.ResultCallback;
import com.ironsource.apeapi.internal.cache.CacheEntry;
import com.ironsource.apeapi.internal.cache.CacheStore;
import com.ironsource.apeapi.internal.log.APELogManager;
import com.ironsource.apeapi.internal.log.APELogManager.ELogScope;
import com.ironsource.apeapi.internal.network.CachingClient;
import com.ironsource.apeapi.internal.prefs.PreferenceStorage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

/**
 * Defines a set of default configuration values that can be loaded and cached from a server.
 */
public class RemoteConfig {

	// Members

    /** Interface for receiving configuration initialization notification. */
    public interface ConfigListener {
        void onConfigReady();
        void onConfigError(String errorMsg);
    }

    private PreferenceStorage prefs;
    private CacheStore cacheStore;
    private Context context;
    private CopyOnWriteArraySet<ConfigListener> listeners;
    /**
     * Set while a fetch runs. Further init() calls then start no second fetch.
     */
    private boolean fetchInProgress;
    /**
     * Starts true, so a config never loaded from cache counts as stale.
     */
    private boolean cacheExpired;
    private boolean initialized;
    private ClientDataBuilder fetcher;

    /** The URL to retrieve the configuration from. */
    private String baseUrl;

    private String apiKey;
    private long cacheDuration; // Cache time-to-live
    /**
     * Server values and persisted overrides in one map. The getters read only this map and fall
     * back to key defaults.
     */
    private Map<String, Object> overrides;

    
    // Constructor

    RemoteConfig(Context c, final String baseUrl, String apiKey, ClientDataBuilder f, CacheStore cs, final long cacheTtl) {
        this.baseUrl = baseUrl;
        this.apiKey = apiKey;
        this.fetcher = f;
        this.cacheStore = cs;
        this.context = c;
        this.cacheDuration = cacheTtl;
        this.overrides = new HashMap<String, Object>();
        this.listeners = new CopyOnWriteArraySet<ConfigListener>();
        // Overrides set through setOverride are persisted here and reapplied over every config
        // loaded later.
        this.prefs = new PreferenceStorage(c , "com.ironsource.apeapi.PREF_NAME_REMOTE_CONFIG_OVERRIDE");
        this.fetchInProgress = false;
        this.cacheExpired = true;
        this.initialized = false;
        // Loading cache here lets getters return cached values before init() is called.
        loadCache();
    }

    
    // Public
    
    public synchronized void init() {
        APELogManager.debug("called", ELogScope.LIB_DEVELOPER);

        // With a config already loaded, listeners are notified at once. A stale cache still
        // triggers a fetch, but fetchConfig gets false and does not apply its result in this run.
        if (initialized) {
            APELogManager.warning("config already init, notifying listeners", ELogScope.LIB_DEVELOPER);
            notifyListeners();

            if (!cacheExpired) {
                APELogManager.warning("config is still not expired. no need to fetch from server.", ELogScope.LIB_DEVELOPER);
                return;
            }
        } 

        if (fetchInProgress) {
            APELogManager.warning("config initialization already in progress", ELogScope.LIB_DEVELOPER);
        } else {
            // The fetched config is applied and listeners notified only when nothing was loaded
            // before. Otherwise the fetch only refreshes the cache for a later run.
            fetchConfig(!initialized);
        }
    }

    public void addListener(ConfigListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ConfigListener listener) {
        listeners.remove(listener);
    }

    public void setOverride(BooleanConfigKey key, boolean value) {
        // Kept in memory and in preferences, so the value survives later loadFromJson calls and
        // restarts.
        overrides.put(key.getKey(), value);
        prefs.putBoolean(key.getKey(), value);
    }

    public String getString(StringConfigKey key) {
        return resolve(key, String.class);
    }

    public Boolean getBoolean(BooleanConfigKey key) {
        return resolve(key, Boolean.class);
    }

    public Integer getInt(IntConfigKey key) {
        // Resolved as any Number, so integral and fractional JSON values both work. For example,
        // 3.7 yields 3.
        return resolve(key, Number.class).intValue();
    }

    public Long getLong(LongConfigKey key) {
        return resolve(key, Number.class).longValue();
    }

    // The same reads under the names the app's callers use: an override first, then the fetched
    // value, then the key's default.
    public String get(StringConfigKey key) {
        return getString(key);
    }

    public Boolean get(BooleanConfigKey key) {
        return getBoolean(key);
    }

    public Integer get(IntConfigKey key) {
        return getInt(key);
    }

    public Long get(LongConfigKey key) {
        return getLong(key);
    }

    public String getValue(StringConfigKey key) {
        return getString(key);
    }

    public Boolean getValue(BooleanConfigKey key) {
        return getBoolean(key);
    }

    public Integer getValue(IntConfigKey key) {
        return getInt(key);
    }

    public Long getValue(LongConfigKey key) {
        return getLong(key);
    }

    public String getConfigValue(StringConfigKey key) {
        return getString(key);
    }

    public Boolean getConfigValue(BooleanConfigKey key) {
        return getBoolean(key);
    }

    public boolean isEnabled(BooleanConfigKey key) {
        return getBoolean(key);
    }

    public long getLastDownloadTime() {
        // Returns 0 until a config download has stored a time.
        return prefs.getLong("com.ironsource.apeapi.PREF_NAME_REMOTE_CONFIG_LAST_DOWNLOAD_TIME", 0L);
    }


    // Package local
    
    void setBaseUrl(String url) {
        this.baseUrl = url;
    }

    
    // Private

    /**
     * Loads the configuration from cache if it is cached.
     * If the data in the cache is not fresh, it will mark the data as expired,
     * otherwise it will mark the data as fresh.<br/>
     * When there is fresh data in the cache it is not necessary to go to the
     * server
     */
    private void loadCache() {
        APELogManager.debug("called", ELogScope.LIB_DEVELOPER);
        // Check whether we already have a cache entry
        String requestTag = getConfigRequestTag();
        
        CacheEntry cacheEntry = cacheStore.findByTag(requestTag);
        
        if (cacheEntry != null) {
            APELogManager.debug("has cache entry", ELogScope.LIB_DEVELOPER);

            if (loadFromJson(cacheEntry.getData())) {
                // Init the config with the cached JSON
                // Determine whether the cache is fresh or stale by getting the age of the cache
                // And in case it is stale, to mark it as expired in order to refresh it later
                boolean isCacheUpToDate = System.currentTimeMillis() - cacheEntry.getTimestamp() < cacheDuration;
                APELogManager.debug("isCacheUpToDate:" + isCacheUpToDate, ELogScope.LIB_DEVELOPER);
                // If the cached body fails to parse, both flags keep their defaults, so init()
                // fetches and applies the result.
                initialized = true;
                cacheExpired = !isCacheUpToDate; 
            }
        }
    }

    private String getConfigRequestTag() {
        // The same tag is given to the CachingClient in fetchConfig and read back here from the
        // cache store.
        return baseUrl + "_config_request";
    }

    /**
     * Fetches the latest configuration from the server through the caching client.
     * When shouldUseNewConfigInCurrentAppRun is set, the fetched data is loaded
     * and the listeners are notified that new data is available.
     */
    private void fetchConfig(final boolean shouldUseNewConfigInCurrentAppRun) {
        APELogManager.debug("shouldUseNewConfigInCurrentAppRun:" + shouldUseNewConfigInCurrentAppRun, ELogScope.LIB_DEVELOPER);

        // Set fetchInProgress to true, this is just to prevent multiple downloads at the same time.
        this.fetchInProgress = true;

        this.fetcher.whenReady(new ResultCallback<ClientDataBuilder.ClientData>() {
            @Override
            public void onResult(final ClientDataBuilder.ClientData clientData) {
                // Initialize http client with cache
                final String requestTag = getConfigRequestTag();

                CachingClient caching = new CachingClient(HttpClientFactory.getHttpClient(), cacheStore, cacheDuration, requestTag);

                RestAdapter.Builder restAdapterBuilder = HttpClientFactory.createRestAdapterBuilder(
                        baseUrl, caching);

                APEAPIService apeAPIService = restAdapterBuilder.build().create(APEAPIService.class);

                apeAPIService.getConfig(clientData.toJsonString(), apiKey, new Callback() {
                    @Override
                    public void success(Object o, Response response) {
                        onConfigFetched((JsonElement) o, response);
                    }

                    public void onConfigFetched(JsonElement json, retrofit.client.Response response) {
                        APELogManager.debug("fetched config successfully", ELogScope.LIB_DEVELOPER);

                        // The download time is stored on every successful fetch, even when the
                        // config is not applied.
                        storeServerDate(response);
                        fetchInProgress = false;

                        if (shouldUseNewConfigInCurrentAppRun) {
                            if (loadFromJson(json.toString())) {
                                initialized = true;
                                notifyListeners();
                            } else {
                                for (ConfigListener listener : listeners) {
                                    listener.onConfigError("could not parse fetched config");
                                }
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        APELogManager.warning("config init failed", ELogScope.LIB_DEVELOPER);
                        fetchInProgress = false;

                        if (shouldUseNewConfigInCurrentAppRun) {
                            for (ConfigListener listener : listeners) {
                                listener.onConfigError(error.getMessage());
                            }
                        }
                    }
                });
            }
        });
    }

    private void storeServerDate(retrofit.client.Response response) {
        List<Header> headers = response.getHeaders();
        String dateHeader = null;

        for (Header header : headers) {
            // The last header named date, compared without case, wins. With none, parsing null
            // throws and the device clock is used.
            dateHeader = header.getName().equalsIgnoreCase("date") ? header.getValue() : dateHeader;
        }

        SimpleDateFormat fmt = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);

        long lastDownloadTime = 0L;
        try {
            Date date = fmt.parse(dateHeader);
            lastDownloadTime = date.getTime();
        } catch (Exception e) {
            e.printStackTrace();
            APELogManager.error(e.getMessage(), ELogScope.LIB_DEVELOPER);
            //in case of an error the current device date is used as the fallback
            lastDownloadTime = System.currentTimeMillis();
        } finally { 
            // Written in finally, so a value is stored whether parsing succeeded or not.
            prefs.putLong("com.ironsource.apeapi.PREF_NAME_REMOTE_CONFIG_LAST_DOWNLOAD_TIME", lastDownloadTime);
        }
    }

    private void notifyListeners() {
        for (ConfigListener listener : listeners) {
            listener.onConfigReady();
        }
    }

    @SuppressWarnings("unchecked")
    private <G> G resolve(ConfigKey<G> key, Class<G> cls) {
        G obj;

        // A stored value of the wrong type falls back to the key default instead of throwing
        // ClassCastException.
        Object tmp = overrides.get(key.getKey());
        
        if (tmp == null) {
            obj = key.getDefaultValue();
        } else {
            if (!cls.isInstance(tmp)) {
                APELogManager.debug("Remote Config key: " + key.getKey() + " is with the wrong type", ELogScope.LIB_DEVELOPER);
                obj = key.getDefaultValue();
            } else {
                obj = (G) tmp;
            }
        }
        return obj;
    }

    /**
     * Parse the given Json object, and load the configuration keys from it
     * into the map, then reapply the overrides stored in the preferences.<br/>
     * In case of null, there is no update.
     * @param json UTF-8 Json string
     * @return whether remote config was successfully loaded from json
     */
    private boolean loadFromJson(final String json) {
        boolean success = true;

        Map<String, Object> map = parseJson(json);
        
         if (map != null) {
			// Server values go in first and persisted overrides after, so an override wins over
			// the server for the same key. The map is never cleared, so keys missing from new JSON
			// keep earlier values.
			this.overrides.putAll(map);

			Map<String, ?> prefs_content = prefs.getAll();
			this.overrides.putAll(prefs_content);
        } else {
            success = false;
        }
         
        return success;
    }

    private Map<String, Object> parseJson(final String json) {
        Map<String, Object> map = null;

        if (json == null) {
            APELogManager.debug("Json configuration is null so we will not updated any thing from remote", ELogScope.LIB_DEVELOPER);
        } else {
            try {
                // Any parse error returns null, so a partial map is never applied.
                map = new HashMap<String, Object>();
                JSONObject obj = new JSONObject(json);

                Iterator<?> keys = obj.keys();
    
                while (keys.hasNext()) {
                    String key = keys.next().toString();
                    // Values stay as org.json types, so a nested object arrives as JSONObject and
                    // resolve falls back to the key default for it.
                    map.put(key, obj.get(key));
                }

            } catch (Exception e) {
                e.printStackTrace();
                map = null;
            }
        }

        return map;
    }
}
