package com.ironsource.apeapi.internal.cache;

/**
 * A store of request responses, one entry per request tag.
 */
public interface CacheStore {

    void clear();

    CacheEntry findByTag(String tag);

    CacheEntry insert(String url, String data, int status, String tag);

    void remove(CacheEntry entry);
}
