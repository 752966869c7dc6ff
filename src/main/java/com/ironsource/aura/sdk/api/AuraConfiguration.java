/*
 * Holds the options Aura reads during construction, exposed through getters only and filled by the
 * nested Builder, whose setters chain and whose build copies its fields.
 */
package com.ironsource.aura.sdk.api;

import android.content.Context;

/**
 This class is used to configure your instance of Aura
 */
public class AuraConfiguration {

    /**
     * Aura keeps only this context's application context.
     */
    private Context context;
    /**
     * Both TTLs default to 0 and the provider to null when the Builder setters are not called;
     * they are passed unchanged to Settings and VolleyRequestManager.
     */
    private long settingsTtl;
    private long settingsSoftTtl;
    private ConnectionProvider connectionProvider;

    private AuraConfiguration(Builder builder) {
        this.context = builder.context;
        this.settingsTtl = builder.settingsTtl;
        this.settingsSoftTtl = builder.settingsSoftTtl;
        this.connectionProvider = builder.connectionProvider;
    }

    public Context getContext() {
        return context;
    }

    public long getSettingsTtl() {
        return settingsTtl;
    }

    public long getSettingsSoftTtl() {
        return settingsSoftTtl;
    }

    public ConnectionProvider getConnectionProvider() {
        return connectionProvider;
    }

    /**
     * Used to create an instance of AuraConfiguration
     */
    public static class Builder {

        private Context context;
        private long settingsTtl;
        private long settingsSoftTtl;
        private ConnectionProvider connectionProvider;

        /**
         * The context is the only constructor argument; build does no validation, so a null
         * context fails only later, inside Aura's constructor.
         */
        public Builder(Context context) {
            this.context = context;
        }

        public Builder setSettingsTtl(long settingsTtl) {
            this.settingsTtl = settingsTtl;
            return this;
        }

        public Builder setSettingsSoftTtl(long softTtl) {
            this.settingsSoftTtl = softTtl;
            return this;
        }

        /**
         * Set the connection provider here
         */
        public Builder setConnectionProvider(ConnectionProvider connectionProvider) {
            this.connectionProvider = connectionProvider;
            return this;
        }
        /**
         * Builds the AuraConfiguration
         */
        public AuraConfiguration build() {
            // Each call copies the Builder's current values into a new configuration, so later
            // setter calls do not change configurations already built.
            return new AuraConfiguration(this);
        }

    }
}
