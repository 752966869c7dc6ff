package com.ironsource.apeapi.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;

import com.ironsource.apeapi.internal.cache.CacheStore;
import com.ironsource.apeapi.internal.cache.SqliteRequestCache;
import com.ironsource.apeapi.internal.log.LogcatApeLogger;
import com.ironsource.apeapi.internal.util.CommonUtils;

import java.util.Map;

/**
 * Single-instance holder for the library's repositories, cache and event tracker; every accessor
 * below relies on init() having run.
 */
public enum APEAPIManager {
    INSTANCE;
    /**
     * Set by init() from the debug-certificate check of the host app.
     */
    public static boolean compatible;
    private Context context;
    private boolean initialized = false;
    private ClientDataBuilder eventTracker;
    private CacheStore cache;
    private RemoteConfig feedsRepository;
    private FeedManager appsRepository;
    private ViewabilityTracker refresher;
    private ManagerConfig config;

    /**
     * Ignores null intents and empty actions; only a locale change updates the tracked locale.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            final String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                onLocaleChanged();
            }
        }
    };

    /**
     * Passes the given value to both repositories.
     *
     * @param appStoreId the app store ID
     */
    public void setToken(String appStoreId) {
        // Call only after init(); before it both repositories are null.
        feedsRepository.setBaseUrl(appStoreId);
        appsRepository.setFeedKeyPrefix(appStoreId);
    }

    /**
     * Configure library.
     * This must be called before the library may be used; only the first call takes effect.
     *
     * @param config Options to initialize the library with.
     */
    public void init(ManagerConfig config) {
        if (initialized) {
            return;
        }
        // Set before the setup below, so a second call returns at once and its config is ignored.
        initialized = true;
        this.config = config;
        Context context = this.config.getContext();
        String clientId = this.config.getClientId();
        String clientToken = this.config.getClientToken();
        String endpointKey = this.config.getEndpointKey();
        String accessToken = this.config.getAccessToken();
        long syncInterval = this.config.getSyncIntervalMs();
        boolean clearCache = this.config.getClearCacheOnInit();

        // Keeping the application context means the singleton does not hold on to an Activity.
        this.context = context.getApplicationContext();
        compatible = CommonUtils.isSignedWithDebugCertificate(this.context);

        cache = new SqliteRequestCache(this.context);
        // Clearing happens before the repositories receive the cache, so they start from an empty
        // store.
        if (clearCache) {
            cache.clear();
        }
        // Created before the repositories because both take it as a dependency.
        eventTracker = new ClientDataBuilder(this.context, clientId, accessToken);
        feedsRepository = new RemoteConfig(this.context, endpointKey, clientToken, eventTracker, cache, syncInterval);
        appsRepository = new FeedManager(this.context, endpointKey, clientToken, eventTracker, cache);
        // Handler() binds to the calling thread's Looper, so init must run on a thread that has
        // one, such as the main thread.
        Handler mHandler = new Handler();
        refresher = new ViewabilityTracker(this.context, mHandler);

        // Registered last, and onLocaleChanged also checks initialized, so a broadcast never
        // reaches an unbuilt tracker.
        this.context.registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    /**
     * Not guarded: returns null before init().
     */
    public ManagerConfig getConfig() {
        return config;
    }

    /**
     * @return the RemoteConfig instance
     * @throws IllegalStateException if init was not called
     */
    public RemoteConfig getFeeds() {
        ensureInitialized();
        return feedsRepository;
    }

    /**
     * @return the FeedManager instance
     * @throws IllegalStateException if init was not called
     */
    public FeedManager getApps() {
        ensureInitialized();
        return appsRepository;
    }

    /**
     * Client may call this to pass in custom data that is added to the client data
     *
     * @param map data/properties to track
     */
    public void trackEvent(final Map<String, Object> map) {
        // Needs init() first; before it eventTracker is null.
        eventTracker.putAll(map);
    }

    /**
     * A configuration object to be used in APEAPIManager.init().
     */
    public static class ManagerConfig {
        private final Context context;
        private final String clientId;
        private final String clientToken;
        private final String endpointKey;
        private final String accessToken;
        private final ApiEventListener logger;
        private final boolean cacheEnabled;
        private final long syncIntervalMs;
        private final boolean debugMode;
        private final boolean clearCacheOnInit;

        private ManagerConfig(Builder builder) {
            debugMode = builder.debugMode;
            context = builder.context;
            logger = builder.logger;
            cacheEnabled = builder.cacheEnabled;
            clientId = builder.clientId;
            clientToken = builder.clientToken;
            endpointKey = builder.endpointKey;
            accessToken = builder.accessToken;
            syncIntervalMs = builder.syncIntervalMs;
            clearCacheOnInit = builder.clearCacheOnInit;
        }

        public Context getContext() {
            return context;
        }

        public ApiEventListener getLogger() {
            return logger;
        }

        public boolean getCacheEnabled() {
            return cacheEnabled;
        }

        public String getClientId() {
            return clientId;
        }

        public String getClientToken() {
            return clientToken;
        }

        public String getEndpointKey() {
            return endpointKey;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public long getSyncIntervalMs() {
            return syncIntervalMs;
        }

        public boolean getDebugMode() {
            return debugMode;
        }

        public boolean getClearCacheOnInit() {
            return clearCacheOnInit;
        }

        public static class Builder {
            private Context context;
            private ApiEventListener logger;
            private boolean cacheEnabled;
            private String clientId;
            private String clientToken;
            private String endpointKey;
            private String accessToken;
            private long syncIntervalMs;
            private boolean debugMode;
            private boolean clearCacheOnInit;

            /**
             * A builder for a ManagerConfig object
             *
             * @param context       Context; its application context is kept
             * @param clientId      The client id
             * @param clientToken   The client Token
             * @param endpointKey   The server's base URL, for the config and the feeds.
             * @param accessToken   The Access Token
             */
            public Builder(Context context, String clientId, String clientToken, String endpointKey, String accessToken) {
                // context must be non-null. Defaults are a Logcat logger, caching off, no cache
                // clearing and debug mode off.
                this.context = context.getApplicationContext();
                this.logger = new LogcatApeLogger();
                this.cacheEnabled = false;
                this.clientId = clientId;
                this.clientToken = clientToken;
                this.endpointKey = endpointKey;
                this.accessToken = accessToken;
                // 3 * 60 * 60 * 1000 = 10,800,000 ms, well within int range before widening to
                // long.
                this.syncIntervalMs = 3 * 60 * 60 * 1000;  // 3 hours by default
                this.clearCacheOnInit = false;
            }

            /**
             * Sets the debug mode flag
             * @param debugMode Are we in debug mode or not
             * @return The builder
             */
            public Builder setDebugMode(boolean debugMode) {
                this.debugMode = debugMode;
                return this;
            }

            /**
             * Interval in milliseconds, passed unchanged to the feeds repository.
             */
            public Builder setSyncIntervalMs(long syncIntervalMs) {
                this.syncIntervalMs = syncIntervalMs;
                return this;
            }

            /**
             * Sets the logger.
             * @param logger The logger to be used
             * @return The builder
             */
            public Builder setLogger(ApiEventListener logger) {
                this.logger = logger;
                return this;
            }

            /**
             * Is caching enabled?  Default is false.
             * @param cacheEnabled Is caching enabled?
             * @return The builder
             */
            public Builder setCacheEnabled(boolean cacheEnabled) {
                this.cacheEnabled = cacheEnabled;
                return this;
            }

            /**
             * Is cache cleared on init? Default is false.
             * @param clearCacheOnInit Is cache cleared on init
             * @return The builder
             */
            public Builder setClearCacheOnInit(boolean clearCacheOnInit) {
                this.clearCacheOnInit = clearCacheOnInit;
                return this;
            }

            /**
             * Builds a configuration for the library
             * @return the built ManagerConfig
             */
            public ManagerConfig build() {
                return new ManagerConfig(this);
            }
        }
    }

    private void ensureInitialized() {
        if (!initialized) {
            throw new IllegalStateException("called APEAPIManager method before calling APEAPIManager's init method");
        }
    }

    /**
     * The "l" entry of the client data is replaced with the current locale string.
     */
    private void onLocaleChanged() {
        if (initialized) {
            eventTracker.put("l", CommonUtils.getLocaleString());
        }
    }
}
