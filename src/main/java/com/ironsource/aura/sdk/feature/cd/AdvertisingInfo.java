/*
 * Immutable pair of an advertising ID and its limited-tracking flag, compared by value so
 * instances with the same flag and equal IDs (or both IDs null) are equal and hash alike.
 */
package com.ironsource.aura.sdk.feature.cd;

/**
 * Container for Google Play Advertising ID info
 */
public class AdvertisingInfo {

    public final String advertisingId;
    public final boolean limitedTrackingEnabled;

    AdvertisingInfo(String advertisingId, boolean limitedTrackingEnabled) {
        this.advertisingId = advertisingId;
        this.limitedTrackingEnabled = limitedTrackingEnabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AdvertisingInfo that = (AdvertisingInfo) o;

        // Flags must match, and IDs must both be null or equal by String.equals; the negated
        // conditional expresses that null-aware comparison.
        return limitedTrackingEnabled == that.limitedTrackingEnabled && !(advertisingId != null ? !advertisingId.equals(that.advertisingId) : that.advertisingId != null);

    }

    @Override
    public int hashCode() {
        int result = advertisingId != null ? advertisingId.hashCode() : 0;
        // Folds the flag in as 1 or 0, e.g. an ID hash of 5 with the flag true gives 31*5+1 = 156;
        // a null ID contributes 0.
        result = 31 * result + (limitedTrackingEnabled ? 1 : 0);
        return result;
    }
}
