/*
 * Public settings contract: ttl values for the next load, typed local overrides, typed reads with
 * defaults, and asynchronous loading with cancellation.
 */
package com.ironsource.aura.sdk.feature.settings;

import com.ironsource.aura.sdk.feature.settings.model.BaseSettingItem;

public interface SettingsApi {

    void setTtl(long ttl);

    void setSoftTtl(long ttl);

    <T> void put(BaseSettingItem<T> settingKey, T value);

    <T> T get(BaseSettingItem<T> settingKey);

    void load(final OnLoadSettingsListener listener);

    void cancel();
}
