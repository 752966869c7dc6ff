/*
 * Decorates every app of a product feed with its feed id and any app-units config at construction,
 * then tracks which apps the user selects, which feed positions are enabled, and which product ids
 * already had an impression handled. Selection and enablement changes are pushed to the registered
 * EngagementListener instances. Selection queries combine each app's own selected flag with the
 * enabled positions, so a selected app in a feed that was never enabled appears in
 * getSelectedItems but not in getEnabledSelectedItems or countSelected. An impression is sent as
 * an analytics conversion plus an optional asynchronous HTTP hit; a failed hit clears the pending
 * mark so a later call retries. The feed and both lists round-trip through a file via persist and
 * restore as a three-element array.
 */
package com.ironsource.appmanager.postoobe;

import android.text.TextUtils;

import com.ironsource.apeapi.model.App;
import com.ironsource.apeapi.model.Feed;
import com.ironsource.apeapi.model.ProductFeed;
import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.analytics.AnalyticsTracker.ErrorInfo;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.offers.OffersTracker;
import com.ironsource.appmanager.utils.AppConfigs;
import com.ironsource.appmanager.utils.AppUtils;
import com.ironsource.appmanager.utils.FeedReporter;
import com.ironsource.appmanager.utils.HttpClientHolder;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tracks the selection of the {@link App} items of a {@link ProductFeed}, the enabled feed
 * positions and the sent impressions. It can be persisted to and restored from a file.
 */
public class ProductFeedEngagementState {

    /**
     * A listener interface used to notify {@link ProductFeedEngagementState} observers on feed
     * level changes and item selection changes.
     */
    public interface EngagementListener {
        /**
         * Fired by enablePosition only when a position that was not yet enabled is added.
         */
        void onEnabledChanged();

        /**
         * Fired only when an item's selected flag actually flips, through setSelectedByPackage or
         * deselectDisabled; the item passed is the feed's own instance.
         */
        void onSelectionChanged(App listItem, boolean selected);
    }

    /**
     * Adding the same listener twice keeps one entry. Iteration runs over a snapshot, so listeners
     * may add or remove themselves during a notification loop without a
     * ConcurrentModificationException.
     */
    private CopyOnWriteArraySet<EngagementListener> listeners;

    /**
     * The feed whose items' engagement is tracked.
     */
    private ProductFeed feedData;

    /**
     * Product ids whose impression was already handled or is in flight.
     * An id is removed from the list only when its impression hit fails.
     */
    private ArrayList<String> pendingImpressions;

    /**
     * feeds may be supplied and even selected but the actual set of feeds
     * that will be activated will be known on later time
     * this registry will allow to avoid showing and activating feed lists that are not supposed
     * actually be available to the user
     * the list is persisted as part of the same object
     */
    private ArrayList<Integer> enabledIndices;

    public ProductFeedEngagementState(final ProductFeed feedData) {
        // Config entries are keyed by feed id; a feed without an entry leaves its apps' properties
        // untouched.
        final Map<String, String> appUnitsConfigMap = AppConfigs.readAppUnitsConfig(feedData);
        for (Feed feed : feedData.getFeeds()) {
            final String feedName = feed.getFeedId();
            for (App appItem : feed.getApps()) {
                final String appFeedName = feedName;
                // Every app records the id of the feed that contains it under extra key 16,
                // whether or not config exists for that feed.
                appItem.putExtra(16, appFeedName);
                if (appUnitsConfigMap.containsKey(appFeedName)) {
                    String appUnits = appUnitsConfigMap.get(appFeedName);
                    // The same app-units string goes to the feed properties, the app properties
                    // and extra key 12, so the feed property is rewritten once per app of that
                    // feed.
                    feed.getProperties().put("appUnitsConfig", appUnits);
                    appItem.getProperties().put("appUnitsConfig", appUnits);
                    appItem.putExtra(12, appUnits);
                }
                FeedReporter.populateAppData(appItem);
            }
        }

        // Fields are assigned after decoration. fromSnapshot also goes through this constructor,
        // so a restored feed is decorated again before its lists are overwritten.
        this.feedData = feedData;
        listeners = new CopyOnWriteArraySet<>();
        enabledIndices = new ArrayList<>();
        pendingImpressions = new ArrayList<>();
    }

    /**
     * Searches feeds in order, and apps within each feed in order, comparing product ids
     * case-insensitively. The first match wins, so "Com.App" finds an app whose id is "com.app".
     * Returns null when nothing matches.
     */
    public App findItem(final String productId) {
        App itemToReturn = null;

        for (Feed feed : feedData.getFeeds()) {
            for (App candidate : feed.getApps()) {
                if (productId.equalsIgnoreCase(candidate.getProductId())) {
                    itemToReturn = candidate;
                    break;
                }
            }

            if (itemToReturn != null) {
                return itemToReturn;
            }
        }

        return itemToReturn;
    }

    /**
     * Includes the selected apps of every feed, enabled or not.
     */
    public ArrayList<App> getSelectedItems() {
        return collectSelected(false);
    }

    public ArrayList<App> getEnabledSelectedItems() {
        return collectSelected(true);
    }

    /**
     * Counts only selections in enabled feeds. With feed 0 enabled and one selected app in each of
     * feeds 0 and 1, the result is 1.
     */
    public int countSelected() {
        return getEnabledSelectedItems().size();
    }

    public ProductFeed getFeedData() {
        return feedData;
    }

    public void addListener(EngagementListener listener) {
        listeners.add(listener);
    }

    public void removeListener(EngagementListener listener) {
        listeners.remove(listener);
    }

    /**
     * For all disabled indices, deselect them and notify that they were deselected
     */
    public void deselectDisabled() {
        // Positions missing from enabledIndices count as disabled. If no position has been enabled
        // yet, every selected app is cleared and each one triggers its own notification.
        for (int i = 0; i < feedData.getFeeds().size(); i++) {

            if (!enabledIndices.contains(i)) {
                for (App item : feedData.getFeeds().get(i).getApps()) {
                    if (item.getSelected()) {
                        item.setSelected(false);
                        notifySelectionChanged(item, false);
                    }
                }
            }
        }
    }


    public static ProductFeedEngagementState restore(final String statePath) {
        ProductFeedEngagementState restoredState = null;
        // An empty or null path yields null without touching the file system.
        if (!TextUtils.isEmpty(statePath)) {
            Object deserializedState = null;
            try {
                deserializedState = AppUtils.readObjectFromFile(statePath);
            } catch (IOException | ClassNotFoundException e) {
                // A read failure is logged and leaves deserializedState null, which fromSnapshot
                // turns into a null result instead of an exception.
                Logger.logException(new IllegalStateException(
                        "productFeedEngagementState could not be restored", e));
            }

            restoredState = fromSnapshot(deserializedState);
        }
        return restoredState;
    }

    /**
     * Returns false when writing fails; the in-memory state is unchanged either way.
     */
    public boolean persist(final String statePath) {
        boolean persistSucceeded;
        Serializable snapshot = snapshot();
        try {
            AppUtils.writeObjectToFile(statePath, snapshot);
            persistSucceeded = true;
        } catch (IOException e) {
            Logger.logException(new IllegalStateException(
                    "ProductFeedEngagementState could not be persisted", e));
            persistSucceeded = false;
        }
        return persistSucceeded;
    }

    private void notifySelectionChanged(App listItem, boolean selected) {
        for (EngagementListener listener : listeners) {
            listener.onSelectionChanged(listItem, selected);
        }
    }

    private void notifyEnabledChanged() {
        for (EngagementListener listener : listeners) {
            listener.onEnabledChanged();
        }
    }

    /**
     * Marks the feed at the given position as enabled and notifies the listeners.
     */
    public void enablePosition(int position) {
        // Positions at or beyond the feed count are ignored. Enabling an already enabled position
        // adds nothing and sends no notification.
        if (position < feedData.getFeeds().size()) {

            if (!enabledIndices.contains(position)) {
                enabledIndices.add(position);
                notifyEnabledChanged();
            }
        }
    }

    public void setSelected(App listItem, boolean selected, final int position) {
        setSelectedByPackage(listItem.getProductId(), selected, position);
    }

    /**
     * The analytics event is reported even when the item already has the requested state;
     * listeners are notified only when the state actually changes.
     */
    public void setSelectedByPackage(final String productId,
                                     boolean selected, final int position) {
        App listItem = findItem(productId);
        if (listItem.getSelected() != selected) {
            listItem.setSelected(selected);
            notifySelectionChanged(listItem, selected);
        }

        String event = selected ? "selected" : "unselected";
        reportEvent(listItem, position, event);
    }

    /**
     * Synchronized on this instance, like setPending and sendImpressionHit, so the pending check
     * and the marking cannot interleave with the network callback's removal.
     */
    public synchronized void markImpression(App listItem, final int position) {
        final String productId = listItem.getProductId();

        // an impression is handled only once per product id
        if (!pendingImpressions.contains(productId)) {
            // The conversion is reported before the hit is attempted. It is therefore reported
            // again on each retry after a failed or unparsable hit.
            reportEvent(listItem, position, "impression");
            if (!TextUtils.isEmpty(listItem.getImpressionUrl())) {
                sendImpressionHit(listItem, productId);
            } else {
                beginImpression(productId);
            }

            final String subtitle = listItem.getSubtitle();
            if (!TextUtils.isEmpty(subtitle)) {
                // Sent on the first handling of an id, whether or not an impression URL exists.
                OffersTracker.sendTrackingEvent(productId, subtitle, "impression");
            }

        }
    }

    private void reportEvent(App listItem, int position, String event) {
        // Position -1 means no position. Otherwise the zero-based position is stored one-based
        // under extra key 17, so position 0 becomes "1"; the extras map then travels with the
        // conversion.
        if (position != -1) {
            listItem.putExtra(17,
                    String.valueOf(position + 1));
        }
        AnalyticsTracker.getInstance().reportConversion(event, listItem.getProductId(),
                "post OOBE", listItem.getAssetType(),
                listItem.getSource(), listItem.getPreselect(), listItem.getExtras());
    }

    private synchronized void sendImpressionHit(final App listItem, final String productId) {
        Logger.logCall();
        final String impressionUrl = listItem.getImpressionUrl();

        if (impressionUrl == null) {
            reportInvalidFeed("app item - impressionURL is null");
            return;
        }

        final HttpUrl httpUrl = HttpUrl.parse(impressionUrl);
        // An unparsable URL reports invalid feed data and returns before setPending. The id stays
        // unmarked, so the next markImpression reports the conversion and tries again.
        if (httpUrl == null) {
            final String errorMsg = "app item - impressionURL for package: "
                    + listItem.getProductId() +
                    " is invalid";
            reportInvalidFeed(errorMsg);
            return;
        }

        // The id is marked pending before the request is enqueued, so a markImpression call that
        // arrives while the request is in flight is skipped.
        setPending(true, productId);

        final Request impressionRequest = new Request.Builder()
                .url(httpUrl)
                .build();

        // enqueue runs the call asynchronously, so the callbacks below run off the caller's thread
        // and touch shared state only through the synchronized setPending.
        HttpClientHolder.getClient().newCall(impressionRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Logger.logCall();
                reportFailure(e.getMessage());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                Logger.debug("response.isSuccessful():" + response.isSuccessful());

                // A successful response leaves the id pending for the life of this state, so its
                // impression is not sent again.
                if (response.isSuccessful()) {
                    Logger.debug("Impression hit handled");
                } else {
                    // A response outside the 2xx range is handled like a network failure.
                    reportFailure(response.message());
                }
                // The body is closed on both outcomes to release the connection.
                response.body().close();
            }

            /**
             * Reports the failed impression hit and clears its pending state.
             */
            private void reportFailure(final String failReason) {
                Logger.logCall();
                String errMsg = "impression error: " + failReason;
                ErrorInfo errorInfo = new ErrorInfo("conversion reporting error", errMsg, "flow offers");
                AnalyticsTracker.getInstance().reportError(errorInfo);
                // Removing the id lets a later markImpression retry the hit and report its
                // conversion again.
                setPending(false, productId);
            }
        });
    }

    /**
     * Marks the id as handled with no network call, so an app without an impression URL gets its
     * conversion reported only once.
     */
    private synchronized void beginImpression(final String productId) {
        Logger.logCall();
        setPending(true, productId);
    }

    private void reportInvalidFeed(String msg) {
        ErrorInfo errorInfo = new ErrorInfo("invalid feed data", msg, "flow offers");
        AnalyticsTracker.getInstance().reportError(errorInfo);
    }

    /**
     * Every addition to and removal from pendingImpressions in this class goes through here under
     * the instance lock. markImpression adds an id only when it is absent, so ids added here
     * appear at most once.
     */
    private synchronized void setPending(boolean isPending, final String productId) {
        if (isPending) {
            pendingImpressions.add(productId);
        } else {
            pendingImpressions.remove(productId);
        }
    }

    /**
     * When ignoreDisabled is true, feeds whose index is not enabled are skipped. Result order
     * follows feed order, then app order within each feed.
     */
    private ArrayList<App> collectSelected(boolean ignoreDisabled) {
        ArrayList<App> selectedItems = new ArrayList<>();
        for (int i = 0; i < feedData.getFeeds().size(); i++) {

            boolean enabled = enabledIndices.contains(i);

            if (ignoreDisabled && !enabled) {
                continue;
            }

            for (App item : feedData.getFeeds().get(i).getApps()) {
                if (item.getSelected()) {
                    selectedItems.add(item);
                }
            }
        }
        return selectedItems;
    }

    /**
     * Element order is the contract with fromSnapshot: index 0 holds the feed, 1 the pending ids
     * and 2 the enabled positions.
     */
    private Serializable snapshot() {
        return new Serializable[]{
                feedData,
                pendingImpressions,
                enabledIndices
        };
    }

    private static ProductFeedEngagementState fromSnapshot(Object snapshot) {
        // Anything that is not a Serializable array, including null from a failed read, yields
        // null.
        Serializable[] serializedState = (snapshot instanceof Serializable[]) ?
                (Serializable[]) snapshot :
                null;

        ProductFeedEngagementState loadedState = null;
        if (serializedState != null) {
            // Listeners are not part of the snapshot, so a restored state starts with none and
            // callers must register again.
            loadedState = new ProductFeedEngagementState((ProductFeed) serializedState[0]);
            loadedState.pendingImpressions = (ArrayList<String>) serializedState[1];
            loadedState.enabledIndices = (ArrayList<Integer>) serializedState[2];
        }

        return loadedState;
    }
}
