/*
 * Records an AppData that was left out, with a FilterReason whose getReason gives readable text,
 * plus an optional free-form detail string.
 */
package com.ironsource.aura.sdk.feature.offers.model;

public class FilteredAppData {

    public enum FilterReason {
        INVALID_APP_DATA("invalid app data"),
        FILTERED_BY_OFFER_FILTER("filtered by offer filter"),
        FILTERED_BY_DELIVERY_METHOD("filtered by delivery method"),
        MAX_APPS_TO_DISPLAY_LIMIT_EXCEEDED("max apps to display limit exceeded");

        private String reason;

        FilterReason(String reason) {
            this.reason = reason;
        }

        public String getReason() {
            return reason;
        }
    }

    private AppData appData;
    private FilterReason filterReason;
    private String filterReasonExtraData;

    public FilteredAppData(AppData appData, FilterReason filterReason, String filterReasonExtraData) {
        this.appData = appData;
        this.filterReason = filterReason;
        this.filterReasonExtraData = filterReasonExtraData;
    }

    public FilterReason getFilterReason() {
        return filterReason;
    }

    public AppData getAppData() {
        return appData;
    }

    public String getFilterReasonExtraData() {
        return filterReasonExtraData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FilteredAppData that = (FilteredAppData) o;

        // Equality looks only at the wrapped AppData, and AppData keeps Object's identity equals,
        // so two entries are equal exactly when they wrap the same instance, whatever their
        // reasons.
        return appData.equals(that.appData);
    }

    @Override
    public int hashCode() {
        // Multiplying by 31 keeps the hash a function of appData alone, consistent with equals.
        int result = appData.hashCode();
        result = 31 * result;
        return result;
    }
}
