package com.ironsource.apeapi.api.config.key;

/**
 * A remote-config key: its name in the config JSON and the value used when neither an override nor a
 * fetched value exists.
 */
public class ConfigKey<T> {

    private final String key;
    private final T defaultValue;

    public ConfigKey(String key, T defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getKey() {
        return key;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return key;
    }
}
