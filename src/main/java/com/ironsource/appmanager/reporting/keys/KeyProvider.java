package com.ironsource.appmanager.reporting.keys;

/**
 * A screen or view that names itself in analytics reports.
 */
public interface KeyProvider {
    String getKey();
}
