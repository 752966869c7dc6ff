/*
 * Fetches product feeds from a server, filters and trims them on the device, and delivers the
 * result to listeners registered for the matching request type. requestFeed builds a tag from the
 * request, ignores a new request while one with the same tag is pending, then waits for client
 * data before calling the service through a caching HTTP client. A successful response is filtered
 * on an AsyncTask background thread, checked against the request's policy, and passed to the
 * matching listeners on the main thread. The tag is removed from pendingRequests only once the
 * request finishes: on failure, on a null feed, or after results are delivered.
 */
package com.ironsource.apeapi.api;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ironsource.apeapi.api.request.RequestConfig;
import com.ironsource.apeapi.api.request.RequestHandler;
import com.ironsource.apeapi.internal.cache.CacheStore;
import com.ironsource.apeapi.internal.callback.ResultCallback;
import com.ironsource.apeapi.internal.log.APELogManager;
import com.ironsource.apeapi.internal.log.APELogManager.ELogScope;
import com.ironsource.apeapi.internal.network.CachingClient;
import com.ironsource.apeapi.internal.util.CommonUtils;
import com.ironsource.apeapi.internal.util.PackageUtils;
import com.ironsource.apeapi.model.App;
import com.ironsource.apeapi.model.AppEntry;
import com.ironsource.apeapi.model.Feed;
import com.ironsource.apeapi.model.ProductFeed;
import com.ironsource.apeapi.model.deserializer.AppListDeserializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class FeedManager {
	/**
	 * Carries the built ApiConfig and the policy validation result from doInBackground to
	 * onPostExecute.
	 */
	class FeedResult
	{
		ApiConfig feed;
		FeedsValidator.FeedsValidationResult validity;
	}

    /**
     * Used in request tags and also as the address handed to
     * HttpClientFactory.createRestAdapterBuilder, so changing it affects both.
     */
    String feedKeyPrefix;
    String descriptor;
    CacheStore cache;
    private Context context;
	private ClientDataBuilder executor;
    /**
     * Tags of requests still in flight; a tag is added before the fetch starts and removed when
     * the request ends with a success or an error.
     */
    List<String> pendingRequests;
    /**
     * A copy-on-write set, so callbacks can loop over listeners while others are added or removed.
     */
    CopyOnWriteArraySet<FeedListener> listeners;
    /**
     * Runs on every app before the request's own handler; an app it rejects is dropped without
     * further checks.
     */
    private final DefaultAppDataValidator filter;

    FeedManager(Context c, String keyPrefix, String desc, ClientDataBuilder e, CacheStore ch) {
        this.context = c;
        this.feedKeyPrefix = keyPrefix;
        this.descriptor = desc;
        this.executor = e;
        this.cache = ch;
        this.pendingRequests = new ArrayList<String>();
        this.listeners = new CopyOnWriteArraySet<FeedListener>();
        this.filter = new DefaultAppDataValidator();
    }

	/**
	 * Returns at once; results arrive later only through listeners whose request id equals
	 * request.getRequestType().
	 */
	public void requestFeed(final RequestConfig request) {
		final String reqUrl = request.getUrl();
		JSONObject obj = new JSONObject(request.getHeaders());
		// Two requests are treated as identical when prefix, request type, URL, current locale and
		// serialized headers all match. The same tag also keys the CachingClient's cache entry.
		final String requestTag = feedKeyPrefix + "_feed_request_" + request.getRequestType() + "_" + reqUrl + "_" + CommonUtils.getLocaleString() + "_" + obj.toString();
		APELogManager.debug("requestTag:" + requestTag, ELogScope.LIB_DEVELOPER);

		//Is there any pending "identical" requests?
		if (pendingRequests.contains(requestTag)) {
			APELogManager.debug("the same request is currently running", ELogScope.LIB_DEVELOPER);
			// A duplicate gets no callback of its own; its listeners are served by the request
			// already running, if their ids match.
			return;
		} else {
			//Add it to the pending records not to allow "identical" requests
			pendingRequests.add(requestTag);

			// Everything below runs only once the ClientDataBuilder has client data ready, which
			// may be after requestFeed has returned.
			executor.whenReady(new ResultCallback<ClientDataBuilder.ClientData>() {
                @Override
                public void onResult(final ClientDataBuilder.ClientData clientData) {
                    final Map<String, String> countParamsMap = CountParams.countParams(request);
                    Type appListType = new TypeToken<ArrayList<App>>() {}.getType();

                    final GsonBuilder gsonBuilder = new GsonBuilder()
                            .registerTypeAdapter(appListType, new AppListDeserializer())
                            .setExclusionStrategies(new ExclusionStrategy() {
                                @Override
                                public boolean shouldSkipField(FieldAttributes f) {
                                    // The "token" field of App is left out of Gson's field
                                    // mapping; other classes and fields are untouched.
                                    return (f.getDeclaringClass() == App.class && f.getName().equals("token"));
                                }

                                @Override
                                public boolean shouldSkipClass(Class<?> clazz) {
                                    return false;
                                }
                            });

                    final long cacheTtl = request.getCacheTtl();

                    // The cache TTL comes from the request, so different requests for the same tag
                    // can keep cached data for different lengths of time.
                    CachingClient client = new CachingClient(HttpClientFactory.getHttpClient(), cache, cacheTtl, requestTag);

                    // The request headers are merged into the client data to form the client
                    // descriptor argument of getFeed.
                    String clientDescriptorString = clientData.withParams(request.getHeaders());
                    APELogManager.debug("clientDescriptorString: " + clientDescriptorString, ELogScope.LIB_DEVELOPER);
                    
                    RestAdapter.Builder restAdapterBuilder = HttpClientFactory.createRestAdapterBuilder(
                            feedKeyPrefix, client);

                    RestAdapter restAdapter = restAdapterBuilder.setConverter(new GsonConverter(gsonBuilder.create())).build();
                    APEAPIService apeAPIService = restAdapter.create(APEAPIService.class);

                    // The raw Callback receives an untyped Object, which success casts to
                    // ProductFeed.
                    apeAPIService.getFeed(reqUrl, clientDescriptorString, descriptor, countParamsMap, new Callback() {
                        @Override
                        public void success(Object o, Response response) {
                            handleFeed((ProductFeed)o, response);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            String errorMsg = error.getMessage();
                            APELogManager.error("fetch feed error:" + errorMsg, ELogScope.LIB_DEVELOPER);
                            notifyError(errorMsg);
                            // The tag is cleared after notifying, so a listener that re-requests
                            // from onError is still seen as a duplicate and ignored.
                            pendingRequests.remove(requestTag);
                        }

                        private void notifyError(String errorMsg) {
                            for (FeedListener listener : listeners) {
                                if (isMatching(listener)) {
                                    listener.onError(errorMsg);
                                }
                            }
                        }

                        private boolean isMatching(FeedListener listener) {
                            // Compares the listener's stored id with the request type.
                            return request.getRequestType() == listener.getRequestId();
                        }

                        public void handleFeed(final ProductFeed productFeed, final Response responseArg) {
                            if (productFeed != null) {
                                // Filtering and ApiConfig building run on AsyncTask's background
                                // thread; onPostExecute runs on the main thread, where listeners
                                // are called.
                                final AsyncTask<Void, Void, FeedResult> asyncTask = new AsyncTask<Void, Void, FeedResult>() {
                                    @Override
                                    protected FeedResult doInBackground(Void... params) {
                                        FeedResult feedResult = new FeedResult();

                                        final List<AppEntry> droppedAppsList = new ArrayList<AppEntry>();
                                        final List<App> excessPreselected = new ArrayList<App>();
                                        // applyFilters changes productFeed in place and fills the
                                        // two lists with dropped apps and apps whose preselection
                                        // was removed.
                                        applyFilters(productFeed, droppedAppsList, excessPreselected, request);

                                        APELogManager.debug("droppedAppsList size =" + droppedAppsList.size(), ELogScope.LIB_DEVELOPER);

                                        for (AppEntry appEntry : droppedAppsList) {
                                            APELogManager.debug(appEntry.getApp().getName() + " | " + appEntry.getToken(), ELogScope.LIB_DEVELOPER);
                                        }

                                        // Cached responses are recognized by this exact header
                                        // name and value pair on the response; any other response
                                        // counts as fresh.
                                        boolean isCacheContains = responseArg.getHeaders().contains(new Header("FAKE_CACHE_HEADER_KEY", "FAKE_CACHE_HEADER_VALUE"));

                                        APELogManager.debug("fetch feed success. fromCache:" + isCacheContains, ELogScope.LIB_DEVELOPER);

                                        feedResult.feed = new ApiConfig.ApiConfigBuilder(productFeed, isCacheContains)
                                        		.setFeeds(droppedAppsList)
                                        		.setAppDataList(excessPreselected).build();

                                        // The policy sees the feed after filtering, so a feed
                                        // emptied by filters can fail validation even if the
                                        // server sent apps.
                                        feedResult.validity = request.getPolicy().validate(productFeed);

                                        return feedResult;
                                    }

                                    @Override
                                    protected void onPostExecute(FeedResult feedResult) {

                                        // An invalid feed reaches listeners only through onError,
                                        // carrying the validator's message.
                                        boolean isValid = feedResult.validity.isValid();
                                        APELogManager.debug("isValid: " + isValid, ELogScope.LIB_DEVELOPER);
                                        //Check the validity of the request 

                                        if (isValid) {   
                                            //Notify the app we are done and send it back the result
                                            for (FeedListener listener : listeners) {
                                                if (isMatching(listener)) {
                                                    listener.onSuccess(feedResult.feed);
                                                }
                                            }
                                        } else {
                                            notifyError(feedResult.validity.getMessage());
                                        }

                                        pendingRequests.remove(requestTag);                                       
                                    }
                                };

                                asyncTask.execute();

                            } else {
                                notifyError("product feed is null");
                                // A null feed is reported as an error without starting the
                                // AsyncTask.
                                pendingRequests.remove(requestTag);
                            }
                        }
                    });
                }
            });
		}
    }

    /**
     * Subclasses are matched to requests by an id that only addListener sets.
     */
    public static abstract class FeedListener {
        private int requestId;

        private void setRequestId(int requestId) {
            this.requestId = requestId;
        }

        final int getRequestId() {
            return requestId;
        }

        public abstract void onSuccess(ApiConfig result);
        public abstract void onError(String errorMessage);
    }

    public void addListener(int requestId, FeedListener listener) {
        // The id is written even when the listener is already registered, so re-adding an existing
        // listener with a new id moves it to the new request type.
        listener.setRequestId(requestId);
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(FeedListener listener) {
        listeners.remove(listener);
    }

    void setFeedKeyPrefix(String prefix) {
        this.feedKeyPrefix = prefix;
    }

    /**
     * Order matters: install and validator filtering and per-feed trimming run first, empty feeds
     * are removed, and only then are the remaining preselected apps counted and limited.
     */
    final void applyFilters(ProductFeed feed, List<AppEntry> droppedAppsList, List<App> excessPreselected, RequestConfig request) {
        filterByInstallState(feed, request, droppedAppsList);
        removeEmptyCategories(feed);
        limitPreselected(feed, excessPreselected);
    }

    private void limitPreselected(ProductFeed feed, List<App> excessPreselected) {
        Map<String, String> properties = feed.getProperties();

        if (!(properties == null || properties.get("maxPreselectedItems") == null)) {
            String maxPreselectedItemsProperty = properties.get("maxPreselectedItems");
            // Missing, non-numeric or negative maxPreselectedItems leaves every preselection
            // unchanged.
            int maxPreselectedItems = -1;

            try {
                maxPreselectedItems = Integer.valueOf(maxPreselectedItemsProperty);
                if (maxPreselectedItems < 0) {
                    APELogManager.error("invalid value: maxPreselectedItems < 0!", ELogScope.LIB_DEVELOPER);
                    return;
                }
            } catch (NumberFormatException e) {
                APELogManager.error("invalid value: " + e.getMessage(), ELogScope.LIB_DEVELOPER);
                return;
            }

            // Walk the feeds round-robin so preselected apps are kept evenly across feeds
            int preselectedCounter = 0;
            // Each feed contributes an iterator; polling takes one app from the front feed and
            // re-queues its iterator while it has more apps.
            Queue<Iterator<App>> q = new LinkedList<Iterator<App>>();
            for (Feed f : feed.getFeeds()) {
                Iterator<App> itr = f.getApps().iterator();
                if (itr.hasNext()) {
                    q.add(itr);
                }
            }

            while (!q.isEmpty()) {
                Iterator<App> currentItr = q.poll(); 
                App app = currentItr.next();

                // The counter grows only for preselected apps because && short-circuits. Example:
                // feeds A=[a1,a2] and B=[b1], all preselected, limit 2: order is a1, b1, a2, so a1
                // and b1 stay and a2 loses preselect and selected and goes to excessPreselected.
                if (app.getPreselect() && ++preselectedCounter > maxPreselectedItems) {
                    app.setPreselect(false);
                    app.setSelected(false);
                    excessPreselected.add(app);
                }

                if (currentItr.hasNext()) {
                    q.add(currentItr);
                }
            }
        }
    }

    private void removeEmptyCategories(ProductFeed feed) {
        List<Feed> feedsToRemove = new ArrayList<Feed>();
        for (Feed fd : feed.getFeeds()) {
            if (fd.getApps().isEmpty()) {
                feedsToRemove.add(fd);
            }
        }
        // Also catches feeds that were empty before filtering, which filterByInstallState skips
        // when priority is 0.
        feed.getFeeds().removeAll(feedsToRemove);
    }

    /**
     * Applies package manager criteria if such exist, and removes products that apply to the criteria.
     * Apps rejected by the validators are dropped as well, and each feed is trimmed to its display limit.
     */
    private void filterByInstallState(ProductFeed feed, RequestConfig request, List<AppEntry> droppedAppsList) {
        int priority = request.getPriority();
        // With priority 0, validators, handlers and display limits are also skipped, not just the
        // install check.
        if (priority == 0) {
        	// Priority 0 skips all filtering
            return;
        }

        boolean expectedInstallState;
        switch (priority) {
            case 1:
                // Priority 1 drops installed apps
                expectedInstallState = true;
                break;
            case 2:  
                // Priority 2 drops apps that are not installed
                expectedInstallState = false;
                break;
            default:
                // Any other non-zero priority behaves like 1.
                expectedInstallState = true;
        }

        List<Feed> emptyFeeds = new ArrayList<>();
        for (Feed currentFeed : feed.getFeeds()) {
            List<App> appsToRemove = new ArrayList<>();
            for (App app : currentFeed.getApps()) {
                RequestHandler handler = request.getHandler();
                
                // The feed is passed along with the app, so a validator can judge an app in the
                // context of its whole feed.
                RequestHandler.Result result = filter.handle(feed, app);
                
                if (!result.getSuccess()) {
                    appsToRemove.add(app);
                    droppedAppsList.add(new AppEntry(app, result.getMessage()));
                    continue;
                }

                // The request's handler is optional and runs only on apps the default validator
                // accepted.
                if (handler != null) {
                    result = handler.handle(feed, app);
                    if (!result.getSuccess()) {
                        appsToRemove.add(app);
                        droppedAppsList.add(new AppEntry(app, result.getMessage()));
                        continue;
                    }
                }

                // An app whose "notExcludable" property parses as true skips the install check but
                // still had to pass both validators above.
                String notExcludable = app.getProperties().get("notExcludable");
                if (notExcludable != null && Boolean.valueOf(notExcludable)) {
                    continue;
                }

                boolean packageInstalled = PackageUtils.isPackageInstalled(context, app.getProductId());

                // Example: with priority 2, expectedInstallState is false, so an app not installed
                // on the device matches and is dropped with "app not installed".
                if (packageInstalled == expectedInstallState) {
                    appsToRemove.add(app);

                    if (packageInstalled) {
                        droppedAppsList.add(new AppEntry(app, "app already installed"));
                        continue;
                    }
                    droppedAppsList.add(new AppEntry(app, "app not installed"));
                }
            }

            // Removal waits until the loop ends, because removing from the list being iterated
            // would break the for-each iterator.
            currentFeed.getApps().removeAll(appsToRemove);

            if (currentFeed.getApps().isEmpty()) {
                emptyFeeds.add(currentFeed);
            } else {
            	int maxAppsToDisplayInt;

            	String maxAppsToDisplay = currentFeed.getProperties().get("maxAppsToDisplay");

            	try
            	{
            		// A missing property makes Integer.valueOf throw NumberFormatException, so
            		// both missing and malformed values fall back to request.getLimit().
            		maxAppsToDisplayInt = Integer.valueOf(maxAppsToDisplay);
            	}
            	catch (NumberFormatException ex)
            	{
            		APELogManager.error("failed converting maxAppsToDisplay to number: " + ex.getMessage(), ELogScope.LIB_DEVELOPER);
            		maxAppsToDisplayInt = request.getLimit();
            	}

            	// A negative limit is only logged and the feed keeps all its apps.
            	if (maxAppsToDisplayInt < 0)
            	{
            		APELogManager.error("received negative value for maxAppsToDisplayPerFeed: " + maxAppsToDisplayInt, ELogScope.LIB_DEVELOPER);
            	}
            	else
            	{

                	if (currentFeed.getApps().size() > maxAppsToDisplayInt)
                	{
                		// The sublist view is copied first, because removing from the backing list
                		// would invalidate the view. Example: limit 3 with 5 apps drops the last
                		// 2, each recorded as exceeding the display limit.
                		List<App> appsToDrop = new ArrayList<App>(currentFeed.getApps().subList(maxAppsToDisplayInt, currentFeed.getApps().size()));
                		currentFeed.getApps().removeAll(appsToDrop);

                		for (App app : appsToDrop)
                		{
                			droppedAppsList.add(new AppEntry(app, "max apps to display limit exceeded"));
                		}
                	}

            	}

            }
        }

        // Feeds emptied by filtering are removed after the loop, for the same iteration reason as
        // the per-feed removals.
        feed.getFeeds().removeAll(emptyFeeds);
    }
}
