package com.ironsource.apeapi.api.config;

import com.ironsource.apeapi.api.config.key.ConfigKey;

public class BooleanConfigKey extends ConfigKey<Boolean> {

    public BooleanConfigKey(String key, boolean defaultValue) {
        super(key, defaultValue);
    }
}
