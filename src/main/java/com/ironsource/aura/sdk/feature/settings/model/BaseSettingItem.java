/*
 * A typed setting descriptor that pairs a lookup key with a fallback value. Settings returns the
 * fallback when no override or loaded value exists, and each subclass fixes the value type.
 */
package com.ironsource.aura.sdk.feature.settings.model;

public abstract class BaseSettingItem<G> {

    private String key;
    private G defaultValue;

    public BaseSettingItem(String key, G defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getKey() {
        return key;
    }

    public G getDefaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        // Settings uses this in its debug messages, so the key and its default appear together.
        return "SettingItem{" +
                "key='" + key + '\'' +
                ", default=" + defaultValue +
                '}';
    }
}
