/*
 * Describes one way of delivering an app, read from JSON by Gson: a type tag plus a nested set of
 * properties such as signatures, tracking and delivery URLs, permissions, version code and size.
 * Gson fills the fields through their SerializedName keys, and the getters only read them. getType
 * turns a missing type into UNKNOWN, so callers can compare the result with == without a null
 * check.
 */
package com.ironsource.aura.sdk.feature.delivery.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DeliveryMethodData implements Serializable {

  @SerializedName("properties")
  private Properties properties;

  @SerializedName("type")
  private Type type;

  public Properties getProperties() {
    return properties;
  }

  public Type getType() {
    // Gson leaves the field null when the key is absent or its value matches no constant name.
    // Both cases are reported as UNKNOWN.
    return type != null ? type : Type.UNKNOWN;
  }

  @Override public String toString() {
    return "DeliveryMethodData{" +
        "mProperties=" + properties +
        ", mType=" + type +
        '}';
  }

  public class Properties implements Serializable {

    @SerializedName("primary_signature")
    private String primarySignature;

    @SerializedName("secondary_signature")
    private String secondarySignature;

    @SerializedName("impression_url")
    private String impressionUrl;

    @SerializedName("click_url")
    private String clickUrl;

    @SerializedName("delivery_url")
    private String deliveryUrl;

    @SerializedName("permissions")
    private String[] permissions;

    @SerializedName("version_code")
    private int versionCode;

    @SerializedName("size")
    private long size;

    public String getPrimarySignature() {
      return primarySignature;
    }

    public String getSecondarySignature() {
      return secondarySignature;
    }

    public String getImpressionURL() {
      return impressionUrl;
    }

    public String getClickURL() {
      return clickUrl;
    }

    public String getDeliveryUrl() {
      return deliveryUrl;
    }

    public String[] getPermissions() {
      return permissions;
    }

    public int getVersionCode() {
      return versionCode;
    }

    public long getSize() {
      return size;
    }

    /**
     * Reports only whether each URL is present, not its value. Signatures, permissions, version
     * code and size are left out.
     */
    @Override public String toString() {
      return "Properties{" +
          "mImpressionURL='" + (impressionUrl != null ? "exists" : "missing") + '\'' +
          ", mClickURL='" + (clickUrl != null ? "exists" : "missing") + '\'' +
          ", mDeliveryUrl='" + (deliveryUrl != null ? "exists" : "missing") + '\'' +
          '}';
    }
  }

  public enum Type {
    /**
     * Each constant accepts both the upper-case and lower-case spelling from JSON. For example,
     * "PLAY" and "play" both give INSTALL_VIA_GOOGLE_PLAY, and asString returns the lower-case
     * form.
     */
    @SerializedName(value = "PLAY", alternate = "play") INSTALL_VIA_GOOGLE_PLAY {
      @Override public String asString() {
        return "play";
      }
    },
    @SerializedName(value = "LAUNCH", alternate = "launch") LAUNCH {
      @Override public String asString() {
        return "launch";
      }
    },
    @SerializedName(value = "APK", alternate = "apk") DOWNLOAD_AND_INSTALL_APK {
      @Override public String asString() {
        return "apk";
      }
    },
    /**
     * UNKNOWN has no SerializedName, so Gson matches it only by its constant name. It is also the
     * value getType returns for null, and it keeps the base asString.
     */
    UNKNOWN;

    public String asString() {
      return "Unknown Type";
    }
  }
}
