package com.ironsource.aura.sdk.feature.offers;

import com.ironsource.aura.sdk.feature.delivery.model.DeliveryMethodData;
import com.ironsource.aura.sdk.feature.offers.model.OfferField;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Contains all possible request parameters to be used in {@link OffersApi} implementation
 *
 * @see OffersApi
 * @see OfferRequest.Builder
 */
public class OfferRequest {

  // Required ----------------------------------------------------------------------------------------------------

  private final String uid;

  // Optional ----------------------------------------------------------------------------------------------------
  private final int defaultMaxAppsPerFeed;
  private final long requestTtl;
  private final long requestSoftTtl;
  private final OffersFilter offersFilter;
  private final OfferValidator offerValidator;
  private final Map<String, String> metaData;

  /**
   * Null unless set through the builder; equals and hashCode both handle null.
   */
  private final DeliveryMethodData.Type deliveryMethodDataType;
  private final String[] fields;

  // Filters
  private final int[] tagIds;
  private final int[] categoryIds;

  /**
   * @return The request UID
   */
  public String getUID() {
    return uid;
  }

  /**
   * @return User defined default number of apps per feed or {@code 0} if undefined
   */
  public int getDefaultMaxAppsPerFeed() {
    return defaultMaxAppsPerFeed;
  }

  /**
   * @return request TTL in milliseconds or 0 if not set
   */
  public long getRequestTtl() {
    return requestTtl;
  }

  /**
   * @return Offer Soft TTL in milliseconds or 0 if not set
   */
  public long getRequestSoftTtl() {
    return requestSoftTtl;
  }

  /**
   * @return User defined app filter or {@code null} if undefined
   */
  public OffersFilter getOffersFilter() {
    return offersFilter;
  }

  /**
   * @return User defined app validator or {@code null} if undefined
   */
  public OfferValidator getOfferValidator() {
    return offerValidator;
  }

  /**
   * @return User defined Aura Delivery Method type (INSTALL_VIA_GOOGLE_PLAY/LAUNCH/DOWNLOAD_AND_INSTALL_APK) to request from Aura backend
   */
  public DeliveryMethodData.Type getDeliveryMethodDataType() {
    return deliveryMethodDataType;
  }

  public String[] getFields() {
    return fields;
  }

  public int[] getCategoryIds() {
    return categoryIds;
  }

  public int[] getTagIds() {
    return tagIds;
  }

  public Map<String, String> getMetaData() {
    return metaData;
  }

  @Override public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    OfferRequest request = (OfferRequest) o;

    // Arrays are compared by content; filter and validator by their own equals. A null uid throws.
    return defaultMaxAppsPerFeed == request.defaultMaxAppsPerFeed
        && requestTtl == request.requestTtl
        && requestSoftTtl == request.requestSoftTtl
        && uid.equals(request.uid)
        && (offersFilter != null ? offersFilter.equals(request.offersFilter)
        : request.offersFilter == null)
        && (offerValidator != null ? offerValidator.equals(request.offerValidator)
        : request.offerValidator == null)
        && deliveryMethodDataType == request.deliveryMethodDataType
        && Arrays.equals(fields, request.fields)
        && Arrays.equals(categoryIds, request.categoryIds)
        && Arrays.equals(tagIds, request.tagIds)
        && (metaData != null ? metaData.equals(request.metaData) : request.metaData == null);
  }

  @Override public int hashCode() {
    // Uses a subset of the fields compared in equals, so equal requests still share a hash; uid
    // must be non-null here and in equals.
    int result = uid.hashCode();
    result = 31 * result + (deliveryMethodDataType != null ? deliveryMethodDataType.hashCode() : 0);
    result = 31 * result + Arrays.hashCode(fields);
    result = 31 * result + Arrays.hashCode(categoryIds);
    result = 31 * result + Arrays.hashCode(tagIds);
    result = 31 * result + (metaData != null ? metaData.hashCode() : 0);
    return result;
  }

  /**
   * Arrays and the map are shared with the builder and caller, not copied.
   */
  private OfferRequest(Builder builder) {
    uid = builder.uid;
    defaultMaxAppsPerFeed = builder.defaultMaxAppsPerFeed;
    requestTtl = builder.requestTtl;
    requestSoftTtl = builder.requestSoftTtl;
    offersFilter = builder.offersFilter;
    offerValidator = builder.offerValidator;
    metaData = builder.metaData;
    deliveryMethodDataType = builder.deliveryMethodDataType;
    fields = builder.fields;
    tagIds = builder.tagIds;
    categoryIds = builder.categoryIds;
  }

  /**
   * A builder for {@link OfferRequest} objects
   */
  public static class Builder {

    private String uid;
    private int defaultMaxAppsPerFeed;
    private long requestTtl;
    private long requestSoftTtl;
    private OffersFilter offersFilter;
    private OfferValidator offerValidator;
    private DeliveryMethodData.Type deliveryMethodDataType;
    private String[] fields;
    private int[] tagIds;
    private int[] categoryIds;
    private Map<String, String> metaData;

    /**
     * @param uid The request UID
     */
    public Builder(String uid) {
      this.uid = uid;
      // Metadata defaults to an empty map; it becomes null only through setMetaData(null).
      metaData = new HashMap<>();
    }

    /**
     * @param requestTtl request TTL in milliseconds, default is {@code 0}
     */
    public Builder setRequestTTL(long requestTtl) {
      this.requestTtl = requestTtl;
      return this;
    }

    /**
     * Sets offer soft TTL in milliseconds.
     *
     * @param requestSoftTtl Offer Soft TTL in milliseconds, default is {@code 0}
     */
     public Builder setRequestSoftTTL(long requestSoftTtl) {
      this.requestSoftTtl = requestSoftTtl;
      return this;
    }

    /**
     * @param maxNumApps Max number of apps to request per feed
     */
    public Builder setDefaultMaxAppsPerFeed(int maxNumApps) {
      this.defaultMaxAppsPerFeed = maxNumApps;
      return this;
    }

    /**
     * @param offersFilter Filtering out apps that response to {@link OffersFilter#accept} with
     * {@code false};
     */
    public Builder setOfferFilter(OffersFilter offersFilter) {
      this.offersFilter = offersFilter;
      return this;
    }

    /**
     * Adds offer validation logic.
     */
    public Builder setOfferValidator(OfferValidator offerValidator) {
      this.offerValidator = offerValidator;
      return this;
    }

    /**
     * @param deliveryMethodDataType Aura Delivery Method type (PLAY/LAUNCH/APK) to request from Aura backend
     */
    public Builder setDeliveryMethodDataType(DeliveryMethodData.Type deliveryMethodDataType) {
      this.deliveryMethodDataType = deliveryMethodDataType;
      return this;
    }

    /**
     * List of requested fields from the Aura backend
     */
    public Builder setFields(OfferField... offerFields) {
      // One extra slot is reserved for "token", e.g. two fields give a three-element array with
      // "token" last.
      fields = new String[offerFields.length + 1];
      for (int i = 0; i < offerFields.length; i++) {
        // Each field's toString() is lower-cased before it is stored.
        fields[i] = offerFields[i].toString().toLowerCase(Locale.ROOT);
      }
      // The "token" field is always requested
      fields[offerFields.length] = "token";
      return this;
    }

    /**
     * List of categories Ids to filter with on the Aura backend
     */
    public Builder setCategories(int... categoryIds) {
      // The varargs array is stored as passed; calling with no arguments stores an empty array,
      // not null.
      this.categoryIds = categoryIds;
      return this;
    }

    /**
     * List of tags Ids to filter with on the Aura backend
     */
    public Builder setTagIds(int... tagsIds) {
      // Stored as passed, in the same way as setCategories.
      this.tagIds = tagsIds;
      return this;
    }

    /**
     * Meta data to be sent with the request
     */
    public Builder setMetaData(Map<String, String> metaData) {
      // Replaces the default empty map rather than merging into it.
      this.metaData = metaData;
      return this;
    }

    /**
     * @return A constructed {@link OfferRequest}
     */
    public OfferRequest build() {
      // No checks run here; a null uid only surfaces later in equals or hashCode.
      return new OfferRequest(this);
    }
  }
}
