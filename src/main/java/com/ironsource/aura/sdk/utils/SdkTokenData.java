package com.ironsource.aura.sdk.utils;

/**
 * Gson model of the decrypted SDK token (the manifest's aura_sdk_token). Its JSON names are the
 * field names.
 */
public class SdkTokenData {

    private String apeApiToken;
    private String apeApiEndpoint;
    private String brand;
    private String customer;
    private String environment;
    private String apkPublicKeyPrimary;
    private String apkPublicKeyBackup;
    private String biToken;
    private String biEndpoint;
    private String biEndpointBulk;
    private transient String internalProductKey;

    public String getApeApiToken() {
        return apeApiToken;
    }

    public String getApeApiEndpoint() {
        return apeApiEndpoint;
    }

    public String getBrand() {
        return brand;
    }

    public String getCustomer() {
        return customer;
    }

    public String getEnvironment() {
        return environment;
    }

    public String getApkPublicKeyPrimary() {
        return apkPublicKeyPrimary;
    }

    public String getApkPublicKeyBackup() {
        return apkPublicKeyBackup;
    }

    public String getBiToken() {
        return biToken;
    }

    public String getBiEndpoint() {
        return biEndpoint;
    }

    public String getBiEndpointBulk() {
        return biEndpointBulk;
    }

    /**
     * The product the token was loaded for; set by Aura after parsing.
     */
    public void setInternalProductKey(String internalProductKey) {
        this.internalProductKey = internalProductKey;
    }
}
