package com.ironsource.apeapi.internal.cache;

/**
 * One stored response: its body, when it was stored, its HTTP status and its request tag.
 */
public interface CacheEntry {

    String getData();

    long getTimestamp();

    int getStatus();

    String getTag();
}
