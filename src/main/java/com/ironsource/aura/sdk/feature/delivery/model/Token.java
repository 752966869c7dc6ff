/*
 * Holds a reference to one catalog app, read by Gson from a catalog id, a package name and a list
 * of delivery methods. It also holds a title, an icon URL and a preselected flag, which have
 * setters as well. getDeliveryMethodByType picks one delivery method by its type, and
 * getCatalogName turns the numeric catalog id into a readable label.
 */
package com.ironsource.aura.sdk.feature.delivery.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class Token implements Serializable {

  public static final String CATALOG_NAME_CURATED = "curated";
  public static final String CATALOG_NAME_MC = "mc";
  public static final String CATALOG_NAME_PLAY = "google play import";
  public static final String CATALOG_NAME_UNKNOWN_FORMAT = "unknown (%d)";
  public static final int CATALOG_PLAY = 3;
  public static final int CATALOG_CURATED = 4;
  public static final int CATALOG_MC = 5;

  @SerializedName("catalog_id")
  private int catalogId;

  @SerializedName("catalog_app_id")
  private String packageName;

  @SerializedName("delivery_methods")
  private List<DeliveryMethodData> deliveryMethodDatas;
  private String appTitle;
  private String iconUrl;
  private boolean preselected;

  public String getPackageName() {
    return packageName;
  }

  public List<DeliveryMethodData> getDeliveryMethodDatas() {
    return deliveryMethodDatas;
  }

  /**
   * Returns the first entry, in list order, whose getType equals the argument, or null when none
   * matches. Because getType turns a null type into UNKNOWN, asking for UNKNOWN also matches
   * entries with no type.
   */
  public DeliveryMethodData getDeliveryMethodByType(DeliveryMethodData.Type type) {
    Iterator<DeliveryMethodData> iterator = deliveryMethodDatas.iterator();
    while (iterator.hasNext()) {
      DeliveryMethodData deliveryMethod = iterator.next();
      if (deliveryMethod.getType() == type) {
        return deliveryMethod;
      }
    }

    return null;
  }

  public String getCatalogName() {
    switch (catalogId) {
      case CATALOG_PLAY:
        return CATALOG_NAME_PLAY;
      case CATALOG_CURATED:
        return CATALOG_NAME_CURATED;
      case CATALOG_MC:
        return CATALOG_NAME_MC;
    }

    // Any other id goes into the fallback format. For example, catalog id 7 gives "unknown (7)".
    return String.format(CATALOG_NAME_UNKNOWN_FORMAT, catalogId);
  }


  public String getAppTitle() {
    return appTitle;
  }

  public void setAppTitle(String appTitle) {
    this.appTitle = appTitle;
  }

  public String getIconUrl() {
    return iconUrl;
  }

  public void setIconUrl(String iconUrl) {
    this.iconUrl = iconUrl;
  }

  public boolean isPreselected() {
    return preselected;
  }

  public void setPreselected(boolean preselected) {
    this.preselected = preselected;
  }
}
