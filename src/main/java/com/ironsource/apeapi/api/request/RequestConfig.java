/*
 * Holds the settings for one API request as an immutable object that only its nested Builder can
 * create. The Builder takes the URL and request type up front, fills every other field with a
 * default, and lets callers override them through chained setters. build() then copies each
 * builder field into a final field of the new config. After that the config only exposes getters.
 */
package com.ironsource.apeapi.api.request;

import com.ironsource.apeapi.api.DefaultFeedsValidator;
import com.ironsource.apeapi.api.FeedsValidator;

import java.util.HashMap;
import java.util.Map;

public class RequestConfig {
    private final Map<String, String> headers;
    private final long cacheTtl;
    /**
     * Boxed so it can be null; the Builder has no setter for it, so every config built here holds
     * null.
     */
    private final Integer expectedStatus;
    private final int priority;
    private final int limit;
    private final String url;
    private final int requestType;
    private final FeedsValidator policy;
    private final RequestHandler handler;


    /**
     * headers is stored by reference, so later changes to the map passed to setHeaders still show
     * through getHeaders.
     */
    private RequestConfig(Builder builder) {
        this.headers = builder.headers;
        this.cacheTtl = builder.cacheTtl;
        this.expectedStatus = builder.expectedStatus;
        this.priority = builder.priority;
        this.limit = builder.limit;
        this.url = builder.url;
        this.requestType = builder.requestType;
        this.policy = builder.policy;
        this.handler = builder.handler;
    }


    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getUrl() {
        return url;
    }

    public int getRequestType() {
        return requestType;
    }

    public long getCacheTtl() {
        return cacheTtl;
    }

    public Integer getExpectedStatus() {
        return expectedStatus;
    }

    public int getPriority() {
        return priority;
    }

    public int getLimit() {
        return limit;
    }

    public FeedsValidator getPolicy() {
        return policy;
    }

    public RequestHandler getHandler() {
        return handler;
    }

    public static class Builder {
        private Map<String, String> headers;
        private String url;
        private int requestType;
        private long cacheTtl = 0;
        private Integer expectedStatus;
        private int priority = 0;
        /**
         * Unless set, limit is Integer.MAX_VALUE, while priority and cacheTtl are 0.
         */
        private int limit = Integer.MAX_VALUE;
        private FeedsValidator policy;
        private RequestHandler handler;

        /**
         * Only url and requestType are required; headers start as an empty HashMap, policy as a
         * DefaultFeedsValidator, and handler stays null until setHandler is called.
         */
        public Builder(String url, int requestType) {
            this.url = url;
            this.requestType = requestType;
            this.headers = new HashMap<>();
            this.policy = new DefaultFeedsValidator();
        }

        /**
         * Replaces the whole map rather than merging, so passing null leaves the built config with
         * null headers.
         */
        public Builder setHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder setCacheTtl(long cacheTtl) {
            this.cacheTtl = cacheTtl;
            return this;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder setLimit(int limit) {
            this.limit = limit;
            return this;
        }

        /**
         * Passing null here drops the DefaultFeedsValidator set by the constructor.
         */
        public Builder setPolicy(FeedsValidator policy) {
            this.policy = policy;
            return this;
        }


        public Builder setHandler(RequestHandler handler) {
            this.handler = handler;
            return this;
        }

        public RequestConfig build() {
            return new RequestConfig(this);
        }
    }
}
