/*
 * Sends analytics as Google Analytics hits through an injected GA Tracker. It uses the same
 * category, action, label and dimension layout as the AppCloud reporter, but without hit counters.
 * User and session dimensions travel on their own screen-view or event hits, with a placeholder
 * screen name set first when the tracker has none. The caller supplies the dimension mask, and the
 * user-info, test and source setters do nothing here.
 */
package com.ironsource.appmanager.analytics;

import android.text.TextUtils;
import android.util.SparseArray;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ironsource.appmanager.app.MainApplication;
import com.ironsource.apeapi.internal.util.NetworkTypeUtils;

public class GoogleAnalyticsReporter implements AnalyticsReporter {
    private Tracker tracker;
    /**
     * Returned unchanged by getDimensionMask; the constructor stores whatever bitmask it is given.
     */
    private int dimensionMask;

    public GoogleAnalyticsReporter(Tracker tracker, int dimensionMask) {
        this.tracker = tracker;
        this.dimensionMask = dimensionMask;
    }


    @Override
    public int getDimensionMask() {
        return dimensionMask;
    }

    @Override
    public void setUserDimension(int index, String value) {
        // User dimensions ride on a screen-view hit, so a screen name is ensured first.
        ensureDummyScreen();
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        tracker.send(builder.setCustomDimension(index, value).build());
    }

    @Override
    public void setSessionDimension(int index, String value) {
        ensureDummyScreen();
        // Session dimensions are sent on an otherwise empty event hit, with no category or action.
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        tracker.send(builder.setCustomDimension(index, value).build());
    }

    private void ensureDummyScreen() {
        // "&cd" is the tracker's screen-name field. When it is empty, a placeholder name is set so
        // that dimension-only hits still carry a screen name; once any name is set, this leaves it
        // alone.
        if( TextUtils.isEmpty( tracker.get( "&cd" ) ) )
            tracker.setScreenName( "Dummy screen for custom dimension" );
    }

    @Override
    public void reportError(AnalyticsTracker.ErrorInfo errorInfo) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
            .setCategory("errors")
            .setAction(errorInfo.error)
            .setLabel(errorInfo.errorInfo)
            .setCustomDimension(1, errorInfo.flow);
        addCommonDimensions(builder);
        // Extras are applied after dimension 1 and the network dimension.
        addDimensions(errorInfo.extras, builder);
        tracker.send( builder.build() );
    }

    @Override
    public void reportConversion(String event, String product, String category, String type, String position,
                                 boolean isIneligibleToInstall, SparseArray<String> extras) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
            .setCategory("conversions")
            .setAction(event)
            .setLabel(product);
        // The product goes into both the label and dimension 2, and the eligibility flag becomes
        // the string "true" or "false" in dimension 7.
        addCommonDimensions(builder);
        builder.setCustomDimension(4, category);
        builder.setCustomDimension(5, type);
        builder.setCustomDimension(6, position);
        builder.setCustomDimension(2, product);
        builder.setCustomDimension(7, String.valueOf(isIneligibleToInstall));
        addDimensions( extras, builder );
        tracker.send( builder.build() );
    }

    @Override
    public void reportUserEvent(String action, String label) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory("user").setAction(action);
        if (!TextUtils.isEmpty(label)) {
            builder.setLabel(label);
        }
        addCommonDimensions(builder);
        tracker.send(builder.build());
    }

    @Override
    public void reportSelfUpdateEvent(String event, String product, SparseArray<String> extras) {
        // Here dimension 1 is set before the caller's extras, the reverse of the order in
        // AppCloudReporter.
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory("self update")
                .setAction(event)
                .setCustomDimension(1, "flow self update");
        if (!TextUtils.isEmpty(product)) {
            builder.setLabel(product);
        }
        addCommonDimensions(builder);
        addDimensions(extras, builder);
        tracker.send( builder.build() );
    }

    @Override
    public void reportUiEvent(String action, String label) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory("ui").setAction(action);
        if (!TextUtils.isEmpty(label)) {
            builder.setLabel(label);
        }
        addCommonDimensions(builder);
        tracker.send(builder.build());
    }

    @Override
    public void reportTechnicalEvent(String action, String label) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory("technical").setAction(action);
        if (!TextUtils.isEmpty(label)) {
            builder.setLabel(label);
        }
        addCommonDimensions(builder);
        tracker.send(builder.build());
    }

    @Override
    public void sendScreenView(String screenName, SparseArray<String> params) {
        // The screen name stays on the tracker after this call, so ensureDummyScreen will not
        // replace it later.
        this.tracker.setScreenName(screenName);

        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        // Params become custom dimensions on a screen-view hit, with the key as the index; null or
        // empty params send a bare screen view.
        if (params != null && params.size() != 0) {
            for (int i = 0; i < params.size(); i++) {
                int key = params.keyAt(i);
                builder.setCustomDimension(key, params.get(key));
            }
        }
        this.tracker.send(builder.build());
    }

    @Override
    public void reportFunnelEvent(AnalyticsTracker.FunnelStep funnelStep) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory("OOBE product funnel")
                .setAction(funnelStep.getStep())
                .setLabel(funnelStep.getLabel());
        // The value is optional; calling longValue() on a null Long would throw, so it is checked
        // first.
        Long value = funnelStep.getValue();
        if (value != null) {
            builder.setValue(value.longValue());
        }

        addCommonDimensions(builder);
        addDimensions(funnelStep.getExtras(), builder);
        tracker.send(builder.build());
    }


    @Override
    public void setUserInfo(String brand, String customer, String environment) {

    }

    @Override
    public void setTestId(String testId) {

    }

    @Override
    public void setAbTest(String testId, String group) {

    }

    @Override
    public void setSource(String source) {

    }


    /**
     * Adds only the network type in dimension 8, and only when it is non-empty; this reporter
     * keeps no event counter.
     */
    private static void addCommonDimensions(HitBuilders.EventBuilder builder) {
        String networkInfo = NetworkTypeUtils.getNetworkInfo(MainApplication.getContext());
        if( !TextUtils.isEmpty( networkInfo ) ) {
            builder.setCustomDimension( 8, networkInfo );
        }
    }

    /**
     * Same copying as in AppCloudReporter: each SparseArray key becomes a dimension index carrying
     * its value.
     */
    private static void addDimensions(SparseArray<String> params, HitBuilders.EventBuilder builder) {
        if (params == null || params.size() == 0) {
            return;
        }
        for (int i = 0; i < params.size(); i++) {
            int key = params.keyAt(i);
            String value = params.get(key);
            builder.setCustomDimension(key, value);
        }
    }
}
