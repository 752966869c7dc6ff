/*
 * Turns each report call into an AppCloud hit built with HitBuilders and sent through the injected
 * Tracker. Three counters number the hits and are saved in Prefs, so they survive restarts. User
 * hits carry the user counter in dimension 5 and session hits carry the session counter in
 * dimension 1. Event hits carry the event counter in dimension 3, with the network type in
 * dimension 8, but only when that type is known. Event methods set category, action and label,
 * then add the shared dimensions and any caller extras before sending.
 */
package com.ironsource.appmanager.analytics;

import android.text.TextUtils;
import android.util.SparseArray;

import com.ironsource.apeapi.internal.util.NetworkTypeUtils;
import com.ironsource.appcloud.analytics.HitBuilders;
import com.ironsource.appcloud.analytics.Tracker;
import com.ironsource.appmanager.app.MainApplication;
import com.ironsource.appmanager.utils.Prefs;
import com.ironsource.appmanager.logging.Logger;

import java.text.MessageFormat;

public class AppCloudReporter implements AnalyticsReporter {
    private Tracker tracker;

    private PersistentCounter eventCounter;
    private PersistentCounter userCounter;
    private PersistentCounter sessionCounter;

    /**
     * Integer counter mirrored in Prefs under "PersistentCounter." plus its key, e.g.
     * "PersistentCounter.userReportCounter"; the value is read once at construction and written
     * back on every increment.
     */
    private class PersistentCounter {
        private final String key;
        private int value;

        public PersistentCounter(String key) {
            this.key = key;
            // Starts at 0 when nothing is stored yet; otherwise it resumes from the saved value.
            this.value = Prefs.getInstance().getInt(counterKey(), 0);
            Logger.verbose(MessageFormat.format("mValue({0}) = {1}", key, this.value));
        }

        private String counterKey() {
            return "PersistentCounter" + "." + key;
        }

        /**
         * Synchronized, so two threads cannot both read the same value before either saves it.
         * Example: a stored 41 becomes 42, 42 is written to Prefs, and "42" is returned for use as
         * a dimension value.
         */
        public synchronized String increment() {
            this.value++;
            Prefs.getInstance().putInt(counterKey(), this.value, true);
            Logger.verbose(MessageFormat.format("mValue({0}) = {1}", key, this.value));
            return String.valueOf(this.value);
        }

        @Override
        public String toString() {
            return String.valueOf(this.value);
        }
    }

    public AppCloudReporter(Tracker tracker) {
        // Each counter reads its stored value from Prefs here, so building the reporter performs
        // three Prefs reads.
        eventCounter = new PersistentCounter("eventReportCounter");
        userCounter = new PersistentCounter("userReportCounter");
        sessionCounter = new PersistentCounter("sessionReportCounter");

        this.tracker = tracker;
    }

    @Override
    public int getDimensionMask() {
        // 8191 is 2^13 - 1, so bits 0 through 12 are all set.
        return 8191;
    }

    @Override
    public void setUserDimension(int index, String value) {
        HitBuilders.UserBuilder builder = new HitBuilders.UserBuilder();
        // Every user-dimension hit also advances the user counter and carries its new value in
        // dimension 5.
        builder.setCustomDimension(index, value)
                .setCustomDimension(5, userCounter.increment());
        tracker.send(builder.build());
    }

    @Override
    public void setSessionDimension(int index, String value) {
        HitBuilders.SessionBuilder builder = new HitBuilders.SessionBuilder();
        // Every session-dimension hit also advances the session counter and carries its new value
        // in dimension 1.
        builder.setCustomDimension(index, value)
                .setCustomDimension(1, sessionCounter.increment());
        tracker.send(builder.build());
    }

    @Override
    public void reportError(AnalyticsTracker.ErrorInfo errorInfo) {
        // Dimension 1 holds the error's flow; the caller's extras are applied after the common
        // dimensions.
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory("errors")
                .setAction(errorInfo.error)
                .setLabel(errorInfo.errorInfo)
                .setCustomDimension(1, errorInfo.flow);
        addCommonDimensions(builder);
        addDimensions(errorInfo.extras, builder);
        tracker.send(builder.build());
    }

    @Override
    public void reportConversion(String event, String product, String category, String type, String position,
                                 boolean isIneligibleToInstall, SparseArray<String> extras) {
        // The product is sent both as the label and as dimension 2, and the eligibility flag goes
        // to dimension 7 as "true" or "false".
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory("conversions")
                .setAction(event)
                .setLabel(product);
        addCommonDimensions(builder);
        builder.setCustomDimension(4, category);
        builder.setCustomDimension(5, type);
        builder.setCustomDimension(6, position);
        builder.setCustomDimension(2, product);
        builder.setCustomDimension(7, String.valueOf(isIneligibleToInstall));
        // Extras are applied last, after the fixed dimensions 2 and 4 to 7.
        addDimensions(extras, builder);
        tracker.send(builder.build());
    }

    @Override
    public void reportUserEvent(String action, String label) {
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory("user")
                .setAction(action);
        // A null or empty label is left off the hit rather than sent blank.
        if (!TextUtils.isEmpty(label)) {
            eventBuilder.setLabel(label);
        }
        addCommonDimensions(eventBuilder);
        tracker.send(eventBuilder.build());
    }

    @Override
    public void reportSelfUpdateEvent(String event, String product, SparseArray<String> extras) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory("self update")
                .setAction(event);
        if (!TextUtils.isEmpty(product)) {
            builder.setLabel(product);
        }
        addCommonDimensions(builder);
        addDimensions(extras, builder);
        // The fixed flow value in dimension 1 is set after the caller's extras.
        builder.setCustomDimension(1, "flow self update");
        tracker.send(builder.build());
    }

    @Override
    public void reportUiEvent(String action, String label) {
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory("ui")
                .setAction(action);
        if (!TextUtils.isEmpty(label)) {
            eventBuilder.setLabel(label);
        }
        addCommonDimensions(eventBuilder);
        tracker.send(eventBuilder.build());
    }

    @Override
    public void reportTechnicalEvent(String action, String label) {
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory("technical")
                .setAction(action);
        if (!TextUtils.isEmpty(label)) {
            eventBuilder.setLabel(label);
        }
        addCommonDimensions(eventBuilder);
        tracker.send(eventBuilder.build());
    }

    @Override
    public void sendScreenView(String screenName, SparseArray<String> extras) {
        // The screen name is set on the tracker itself before the hit is built.
        tracker.setScreenName(screenName);

        // This hit has no category or action and skips addCommonDimensions, so a screen view never
        // advances the event counter.
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        addDimensions(extras, builder);
        tracker.send(builder.build());
    }

    @Override
    public void reportFunnelEvent(AnalyticsTracker.FunnelStep funnelStep) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory("OOBE product funnel")
                .setAction(funnelStep.getStep())
                .setLabel(funnelStep.getLabel());

        // The value is optional; a null Long leaves the hit without one.
        Long value = funnelStep.getValue();
        if (value != null) {
            builder.setValue(value);
        }

        addCommonDimensions(builder);
        addDimensions(funnelStep.getExtras(), builder);
        tracker.send(builder.build());
    }

    @Override
    public void setUserInfo(String brand, String customer, String environment) {
        HitBuilders.UserBuilder builder = new HitBuilders.UserBuilder();

        // The user counter is incremented and saved before the null checks, so it advances even
        // when all three arguments are null and nothing is sent.
        builder.setCustomDimension(5, userCounter.increment());
        boolean valuesUpdated = false;
        if (brand != null) {
            builder.setBrand(brand);
            valuesUpdated = true;
        }
        if (customer != null) {
            builder.setCustomer(customer);
            valuesUpdated = true;
        }
        if (environment != null) {
            builder.setEnvironment(environment);
            valuesUpdated = true;
        }
        // With brand, customer and environment all null, the built hit is dropped.
        if (valuesUpdated) {
            tracker.send(builder.build());
        }
    }

    @Override
    public void setTestId(String testId) {
        HitBuilders.UserBuilder builder = new HitBuilders.UserBuilder();

        // Unlike setUserInfo, this hit is sent even for a null test id, carrying only the counter.
        builder.setCustomDimension(5, userCounter.increment());
        if (testId != null) {
            builder.setTestId(testId);
        }
        tracker.send(builder.build());
    }

    @Override
    public void setAbTest(String testId, String group) {
        HitBuilders.SessionBuilder builder = new HitBuilders.SessionBuilder();

        // Session-scoped hit with the session counter in dimension 1; a null id or group is simply
        // omitted.
        builder.setCustomDimension(1, sessionCounter.increment());
        if (testId != null) {
            builder.setAbTestId(testId);
        }

        if (group != null) {
            builder.setAbTestGroup(group);
        }

        tracker.send(builder.build());
    }

    @Override
    public void setSource(String source) {
        HitBuilders.UserBuilder builder = new HitBuilders.UserBuilder();

        // Sent even for a null source, carrying only the user counter.
        builder.setCustomDimension(5, userCounter.increment());
        if (source != null) {
            builder.setSource(source);
        }
        tracker.send(builder.build());
    }

    /**
     * The event counter advances only when network info is known. With an empty result, neither
     * dimension 8 nor dimension 3 is set, and the stored count stays the same.
     */
    private void addCommonDimensions(HitBuilders.EventBuilder builder) {
        String networkInfo = NetworkTypeUtils.getNetworkInfo(MainApplication.getContext());
        if (!TextUtils.isEmpty(networkInfo)) {
            builder.setCustomDimension(8, networkInfo)
                    .setCustomDimension(3, eventCounter.increment());
        }
    }

    /**
     * Copies each SparseArray entry as a custom dimension, using the key as the index; null or
     * empty extras add nothing. Example: {4 -> "a", 9 -> "b"} sets dimensions 4 and 9.
     */
    private static void addDimensions(SparseArray<String> extras, HitBuilders.EventBuilder builder) {
        if (extras == null || extras.size() == 0) {
            return;
        }
        for (int i = 0; i < extras.size(); i++) {
            int key = extras.keyAt(i);
            String value = extras.get(key);
            builder.setCustomDimension(key, value);
        }
    }
}
