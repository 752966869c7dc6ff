package com.ironsource.apeapi.api.config;

import com.ironsource.apeapi.api.config.key.ConfigKey;

public class IntConfigKey extends ConfigKey<Number> {

    public IntConfigKey(String key, int defaultValue) {
        super(key, defaultValue);
    }
}
