package com.ironsource.aura.engage.sdk;

import com.google.gson.annotations.SerializedName;

public class ReportEvent implements Cloneable {

    private static final int UNINITIALIZED_ID = -1;

    // ===== pushActionEvents =====
    /**
     * This event represent notification display.
     */
    public static final ReportEvent PUSH_DISPLAYED = new ReportEvent(
            "communication_displayed", "push_displayed", "");

    /**
     * This event represent notification suppress.
     */
    public static final ReportEvent PUSH_SUPPRESSED = new ReportEvent(
            "communication_suppressed", "push_suppressed", "");

    /**
     * This event represent notification dismiss.
     */
    public static final ReportEvent PUSH_DISMISSED = new ReportEvent(
            "communication_dismissed", "push_dismissed", "");

    /**
     * This event represent notification removal.
     */
    public static final ReportEvent PUSH_REMOVED = new ReportEvent(
            "communication_removed", "push_removed", "");

    // ===== Events reported by the customer app =====
    /**
     * This event represent notification receive event for client that uses his own type of notifications
     */
    public static final ReportEvent PUSH_RECEIVED_BY_CUSTOMER_APP = new ReportEvent(
            "communication", "push_received_by_customer_app", "");


    /**
     * This event represent notification display event for client that uses his own type of notifications
     */
    public static final ReportEvent PUSH_DISPLAYED_BY_CUSTOMER_APP = new ReportEvent(
            "communication_displayed", "push_displayed_by_customer_app", "");

    /**
     * This event represent notification click event for client that uses his own type of notifications
     */
    public static final ReportEvent PUSH_CLICKED_BY_CUSTOMER_APP = new ReportEvent(
            "communication_clicked", "push_clicked_by_customer_app", "");

    /**
     * This event represent notification dismiss event for client that uses his own type of notifications
     */
    public static final ReportEvent PUSH_DISMISSED_BY_CUSTOMER_APP = new ReportEvent(
            "communication_dismissed", "push_dismissed_by_customer_app", "");

    /**
     * This event represent notification remove event for client that uses his own type of notifications
     */
    public static final ReportEvent PUSH_REMOVED_BY_CUSTOMER_APP = new ReportEvent(
            "communication_removed", "push_removed_by_customer_app", "");

    /**
     * This event represent notification suppress event for client that uses his own type of notifications
     */
    public static final ReportEvent PUSH_SUPPRESSED_BY_CUSTOMER_APP = new ReportEvent(
            "communication_suppressed", "push_suppressed_by_customer_app", "");

    // ===== Event types =====

    /**
     * This event type represent push message click.
     */
    static final ReportEvent PUSH_CLICKED = new ReportEvent("communication_clicked", "push_action", "");

    /**
     * This event type represents push receive event.
     */
    static final ReportEvent PUSH_RECEIVED = new ReportEvent(
            "communication", "push_received", "");

    /**
     * This event type represents push receive event handled by a custom handler.
     */
    static final ReportEvent PUSH_RECEIVED_BY_CUSTOM_HANDLER = new ReportEvent(
            "communication", "push_received_by_custom_handler", "");

    /**
     * This event type is reported if notifications are disabled.
     */
    static final ReportEvent NOTIFICATIONS_DISABLED = new ReportEvent(
            "communication", "notifications_disabled", "");

    // ===== Internal events =====

    /**
     * This event forces report manager to flush database and try to report all available
     * events to the backend.
     */
    static final ReportEvent DO_FLUSH = new ReportEvent("sdk", "do_flush", "");

    /**
     * This event is reported on registration.
     */
    static final ReportEvent REGISTER = new ReportEvent("sdk", "register", "");

    /**
     * This event is reported when the SDK is deactivated.
     */
    static final ReportEvent DEACTIVATE_SDK = new ReportEvent("sdk", "deactivate_sdk", "");

    /**
     * This event is reported each time sdk changes device id (reinit).
     */
    static final ReportEvent DEVICE_ID_INITIALIZED = new ReportEvent("device_id", "device_id_initialized", "");

    /**
     * This event is reported each time GAID or LATE has changed.
     */
    static final ReportEvent GAID_OR_LATE_CHANGED = new ReportEvent("device_id", "GAID_or_LATE_changed", "");

    // ===== Sdk events =====

    /**
     * This event represents app install event.
     */
    static final ReportEvent APP_INSTALLED = new ReportEvent("device", "app_install", "");

    /**
     * This event represents app install event that was done thru aura.
     */
    static final ReportEvent APP_INSTALLED_BY_AURA = new ReportEvent("device", "app_installed_by_aura", "");

    /**
     * This event represents app uninstall event.
     */
    static final ReportEvent APP_UNINSTALLED = new ReportEvent("device", "app_uninstall", "");

    /**
     * This event is reported on device boot.
     */
    static final ReportEvent BOOT_COMPLETE = new ReportEvent("device", "boot_complete", "");

    /**
     * This event is reported if device storage is low.
     */
    static final ReportEvent LOW_STORAGE = new ReportEvent("device", "low_storage", "");

    /**
     * This event is reported if device battery health is not good.
     */
    static final ReportEvent BAD_BATTERY = new ReportEvent("device", "bad_battery", "");

    /**
     * This event is reported if device battery charge is low.
     */
    static final ReportEvent LOW_BATTERY = new ReportEvent("device", "low_battery", "");

    /**
     * This event is reported on country change.
     */
    static final ReportEvent COUNTRY_CHANGE = new ReportEvent("device", "country_change", "");

    /**
     * This event is reported when the user is about to churn.
     */
    static final ReportEvent ABOUT_TO_CHURN = new ReportEvent("device", "about_to_churn", "");


    @SerializedName("event_type_name")
    private String eventTypeName = "custom";
    @SerializedName("event_name")
    private String eventName;
    @SerializedName("text_value")
    private String textValue;
    @SerializedName("numeric_value")
    private double numericValue;

    @SerializedName("customer_event_typeName")
    private String customerEventTypeName;
    @SerializedName("value_name")
    private String valueName;
    @SerializedName("value_unit")
    private String valueUnit;
    @SerializedName("campaign_id")
    private int campaignId = UNINITIALIZED_ID;
    @SerializedName("experiment_id")
    private int experimentId = UNINITIALIZED_ID;
    @SerializedName("variant_id")
    private int variantId = UNINITIALIZED_ID;

    @SerializedName("reason_for_batching")
    private String reasonForBatching;
    @SerializedName("sending_date")
    private long sendingDate;
    @SerializedName("event_date")
    private long eventDate;
    @SerializedName("message_id")
    private String messageId;
    @SerializedName("baske_td")
    private String basket;
    @SerializedName("item_quantity")
    private int itemQuantity;

    /**
     * Constructs a new {@link ReportEvent} object with the specified event name, text value and numeric
     * value.
     *
     * @param eventName    Event name
     * @param textValue    Text value
     * @param numericValue Numeric value
     */
    public ReportEvent(String eventName, String textValue, double numericValue) {
        this.eventName = eventName;
        this.textValue = textValue;
        this.numericValue = numericValue;
        this.messageId = DeviceUtils.generateUuid();
    }

    /**
     * Constructs a new {@link ReportEvent} object with the specified event name and text value.
     *
     * @param eventName Event name
     * @param textValue Text value
     */
    public ReportEvent(String eventName, String textValue) {
        this(eventName, textValue, 0);
    }

    /**
     * Constructs a new {@link ReportEvent} object with the specified event name.
     *
     * @param eventName Event name
     */
    public ReportEvent(String eventName) {
        this(eventName, null);
    }


    /*package*/ ReportEvent(String eventTypeName, String eventName, String textValue) {
        this(eventName, textValue);
        this.eventTypeName = eventTypeName;
    }

    /**
     * Returns this event's event name.
     */
    public String getEventName() {
        return eventName;
    }

    /**
     * Sets this event's event name.
     *
     * @param eventName Event name
     */
    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    /**
     * Returns this event's text value. May be {@code null}.
     */
    public String getTextValue() {
        return textValue;
    }

    /**
     * Sets this event's text value.
     *
     * @param textValue Text value
     */
    public void setTextValue(String textValue) {
        this.textValue = textValue;
    }

    /**
     * Returns this event's numeric value.
     */
    public double getNumericValue() {
        return numericValue;
    }

    /**
     * Sets this event's numeric value.
     *
     * @param numericValue Numeric value
     */
    public void setNumericValue(double numericValue) {
        this.numericValue = numericValue;
    }

    public String getCustomerEventTypeName() {
        return customerEventTypeName;
    }

    public void setCustomerEventTypeName(String customerEventTypeName) {
        this.customerEventTypeName = customerEventTypeName;
    }

    public String getValueName() {
        return valueName;
    }

    public void setValueName(String valueName) {
        this.valueName = valueName;
    }

    public String getValueUnit() {
        return valueUnit;
    }

    public void setValueUnit(String valueUnit) {
        this.valueUnit = valueUnit;
    }

    /*package*/ String getEventTypeName() {
        return eventTypeName;
    }

    /*package*/ void setEventTypeName(String eventTypeName) {
        this.eventTypeName = eventTypeName;
    }

    /*package*/ String getReasonForBatching() {
        return reasonForBatching;
    }

    /*package*/ void setReasonForBatching(String reasonForBatching) {
        this.reasonForBatching = reasonForBatching;
    }

    /*package*/ long getSendingDate() {
        return sendingDate;
    }

    /*package*/ void setSendingDate(long sendingDate) {
        this.sendingDate = sendingDate;
    }

    /*package*/ long getEventDate() {
        return eventDate;
    }

    /*package*/ void setEventDate(long createdDate) {
        this.eventDate = createdDate;
    }

    /*package*/ String getMessageId() {
        return messageId;
    }

    /*package*/ void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /*package*/ String getBasket() {
        return basket;
    }

    /*package*/ void setBasket(String basket) {
        this.basket = basket;
    }

    /*package*/ int getItemQuantity() {
        return itemQuantity;
    }

    /*package*/ void setItemQuantity(int itemQuantity) {
        this.itemQuantity = itemQuantity;
    }

    /*package*/ int getCampaignId() {
        return campaignId;
    }

    /*package*/ void setCampaignId(int campaignId) {
        this.campaignId = campaignId;
    }

    /*package*/ int getExperimentId() {
        return experimentId;
    }

    /*package*/ void setExperimentId(int experimentId) {
        this.experimentId = experimentId;
    }

    /*package*/ int getVariantId() {
        return variantId;
    }

    /*package*/ void setVariantId(int variantId) {
        this.variantId = variantId;
    }

    @Override
    protected ReportEvent clone() {
        ReportEvent clone = null;
        try {
            clone = (ReportEvent) super.clone();
            clone.messageId = DeviceUtils.generateUuid();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return clone;
    }

    @Override
    public String toString() {
        String textValueString = (textValue != null) ? ", textValue = " + textValue : "";
        String numericValueString = (numericValue != 0) ? ", numericValue = " + numericValue : "";
        return "ReportEvent [eventName = " + this.eventName + textValueString + numericValueString + "]";
    }
}
