/*
 * Holds a feeds config, a validity flag, and the feed and app lists, and is assembled through the
 * nested builder. The builder's constructor takes the config and flag, the two lists are optional
 * setters, and build() copies all four values into a new ApiConfig. A list that was never set
 * stays null. The lists are stored and returned by reference, so later changes to them show
 * through the getters.
 */
package com.ironsource.apeapi.api;

import com.ironsource.apeapi.model.App;
import com.ironsource.apeapi.model.AppEntry;
import com.ironsource.apeapi.model.ProductFeed;

import java.util.List;

public class ApiConfig
{
    private final ProductFeed feedsConfig;
    private final boolean valid;
    private final List<AppEntry> feeds;
    private final List<App> appDataList;

    /**
     * Private, so instances come only from ApiConfigBuilder.build(), which passes the builder's
     * current field values.
     */
    private ApiConfig(ApiConfigBuilder builder)
    {
        this.feedsConfig = builder.feedsConfig;
        this.valid = builder.valid;
        this.feeds = builder.feeds;
        this.appDataList = builder.appDataList;
    }

    /**
     * Whether the config is valid.
     */
    public boolean isValid()
    {
        return valid;
    }

    /**
     * Returns the feeds config.
     */
    public ProductFeed getFeedsConfig()
    {
        return feedsConfig;
    }

    /**
     * Returns the list of feeds.
     */
    public List<AppEntry> getFeeds()
    {
        return feeds;
    }

    /**
     * Returns the list of app data objects.
     */
    public List<App> getAppDataList()
    {
        return appDataList;
    }


    /**
     * The setters return the same builder so calls can be chained. build() can be called more than
     * once, and each ApiConfig gets the values set at that moment.
     */
    public static class ApiConfigBuilder
    {
        private ProductFeed feedsConfig;
        private boolean valid;
        private List<AppEntry> feeds;
        private List<App> appDataList;

        public ApiConfigBuilder(ProductFeed feedsConfig, boolean valid)
        {
            this.feedsConfig = feedsConfig;
            this.valid = valid;
        }

        public ApiConfigBuilder setFeeds(List<AppEntry> feeds)
        {
            this.feeds = feeds;
            return this;
        }

        public ApiConfigBuilder setAppDataList(List<App> appDataList)
        {
            this.appDataList = appDataList;
            return this;
        }

        public ApiConfig build()
        {
            return new ApiConfig(this);
        }
    }
}
