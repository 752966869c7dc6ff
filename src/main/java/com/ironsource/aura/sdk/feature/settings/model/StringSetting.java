/*
 * String setting key. A null default makes get return null when the setting is unset.
 */
package com.ironsource.aura.sdk.feature.settings.model;

public class StringSetting extends BaseSettingItem<String>{

    public StringSetting(String key, String defaultValue) {
        super(key, defaultValue);
    }
}
