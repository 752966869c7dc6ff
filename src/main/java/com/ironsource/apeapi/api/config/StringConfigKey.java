package com.ironsource.apeapi.api.config;

import com.ironsource.apeapi.api.config.key.ConfigKey;

public class StringConfigKey extends ConfigKey<String> {

    public StringConfigKey(String key, String defaultValue) {
        super(key, defaultValue);
    }
}
