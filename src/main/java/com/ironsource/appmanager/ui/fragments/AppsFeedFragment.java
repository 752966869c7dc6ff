/*
 * Shows the apps of one feed, picked by the index in the arguments, under a header with the feed's
 * icon, name and description. After the first layout it may play a scroll hint, shown only when
 * enabled in settings, not yet seen, and more items lie below the visible ones. A downward scroll
 * fades the hint out, tells a FeedCallback parent and reports the source. The adapter, recycler
 * view, layout manager, data source and column count come from the base feed class.
 */
package com.ironsource.appmanager.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.apeapi.model.App;
import com.ironsource.apeapi.model.Feed;
import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.oobe.OobeSettings;
import com.ironsource.appmanager.ui.fragments.base.GridItemHelper;
import com.ironsource.appmanager.ui.views.ScrollFtueView;
import com.ironsource.appmanager.ui.views.SelectableAppView;
import com.ironsource.appmanager.utils.ImageLoaderHelper;

import java.text.MessageFormat;
import java.util.List;

public class AppsFeedFragment extends com.ironsource.appmanager.ui.fragments.base.BaseFeedFragment {
	private static final String ARG_FEED_INDEX = "com.ironsource.appmanager.ARG_FEED_INDEX";

	private View headerLayout;
	private ImageView feedIcon;
	private TextView feedName;
	private TextView feedDescription;
	private ScrollFtueView scrollFtue;
	/**
	 * Used as the key; stays null unless onViewCreated finds a feed at the index.
	 */
	private String screenName;
	/**
	 * Either "scroll" or "click"; reported with the hint hidden event to tell how the scroll
	 * began.
	 */
	private String scrollSource;

	public interface FeedCallback {
		void onScrollHintHidden(Fragment feedFragment);
	}

	public static AppsFeedFragment newInstance(int feedIndex) {
		AppsFeedFragment f = new AppsFeedFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_FEED_INDEX, feedIndex);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public String getKey() {
		return screenName;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1000 with RESULT_OK carries the app from the info dialog's add button, and
		// only that app is refreshed in the adapter.
		if (resultCode == Activity.RESULT_OK && requestCode == 1000) {
			App app = (App) data.getSerializableExtra("com.ironsource.appmanager.EXTRA_APP_DATA");
			adapter.refreshApp(app);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public View getToolbarView() {
		return (getView() != null ? getView().findViewById(R.id.appsFeed_feedTitleLayout) : null);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_apps_feed;
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		int feedIndex = getArguments().getInt(ARG_FEED_INDEX);
		List<Feed> feeds = feedDataSource.getFeedData().getFeeds();
		// An out of range index leaves the header unfilled and screenName null.
		if (feedIndex < feeds.size()) {
			final Feed feed = feeds.get(feedIndex);
			String icon = feed.getIcon();
			if (TextUtils.isEmpty(icon)) {
				feedIcon.setVisibility(View.GONE);
			} else {
				ImageLoaderHelper.displayImage(icon, feedIcon);
			}
			feedName.setText(feed.getName());
			feedDescription.setText(feed.getDescription());
			
			// Waits for layout so hasNextFeed can read the visible positions, then removes itself
			// so the check runs once.
			view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					showFtueIfNeeded();
					view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});
			scrollSource = "scroll";
			screenName = MessageFormat.format("apps feed - {0}", feed.getFeedId());
		}
	}
	
	@Override
	public void reloadContent() {
		// Prefetches the visible items, passing 0.5F to the helper, and reports an impression when
		// the scroll hint is on screen.
		GridItemHelper.prefetchVisibleItems(adapter, recyclerView, layoutManager,
				0.5F, feedDataSource);
		if (scrollFtue.getVisibility() == View.VISIBLE) {
			AnalyticsTracker.getInstance().reportUiEvent("scroll FTUE - impression", null);
		}
	}

	@Override
	protected int getRecyclerViewId() {
		return R.id.appsFeed_appsRV;
	}

	@Override
	protected void onScrolled(RecyclerView view, int dx, int dy) {
		super.onScrolled(view, dx, dy);
		// Only a downward scroll (dy > 0) hides the hint, and only once, since a hint already
		// fading out or hidden is skipped.
		if (!scrollFtue.isFadingOut() && scrollFtue.getVisibility() == View.VISIBLE && dy > 0) {
			scrollFtue.fadeOutAndHide();
			Fragment parent = getParentFragment();
			if (parent instanceof FeedCallback) {
				((FeedCallback) parent).onScrollHintHidden(this);
			}
			AnalyticsTracker.getInstance().reportUiEvent("scroll FTUE - hidden", scrollSource);
		}
	}

	@Override
	protected List<App> getAppDataList() {
		int feedIndex = getArguments().getInt(ARG_FEED_INDEX);
		// The feed's apps pass through trimToFullRows with the grid's column count before the
		// adapter uses them.
		List<App> list = feedDataSource.getFeedData().getFeeds().get(feedIndex).getApps();
		return GridItemHelper.trimToFullRows(list, columnCount);
	}

	@Override
	protected View getHeaderView() {
		// A view can have only one parent, so the header is detached from the inflated layout
		// before the base class places it.
		ViewGroup parent = (ViewGroup) headerLayout.getParent();
		parent.removeView(headerLayout);
		return headerLayout;
	}

	@Override
	protected void bindViews(View view) {
		super.bindViews(view);

		headerLayout = view.findViewById(R.id.appsFeed_headerLayout);
		feedIcon = (ImageView) view.findViewById(R.id.appsFeed_feedIV);
		feedName = (TextView) view.findViewById(R.id.appsFeed_feedNameTV);
		feedDescription = (TextView) view.findViewById(R.id.appsFeed_feedDescriptionTV);
		scrollFtue = (ScrollFtueView) view.findViewById(R.id.appsFeed_scrollFtueIV);
	}

	@Override
	public void onAppUpdated(App updatedApp, boolean notifyAllAppsChanged) {
		// When notifyAllAppsChanged is true nothing is refreshed; otherwise one app is refreshed,
		// or the whole list when no app is given.
		if (!notifyAllAppsChanged) {
			if (updatedApp != null) {
				adapter.refreshApp(updatedApp);
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public SelectableAppView.EViewMode getViewMode() {
		return SelectableAppView.EViewMode.MODE_APP_SELECTION;
	}

	/**
	 * Hides the scroll hint and stops its animation.
	 */
	public void computeTitleVisibility() {
		scrollFtue.setVisibility(View.INVISIBLE);
		scrollFtue.clearAnimation();
	}
	
	private void showFtueIfNeeded() {
		if (APEAPIManager.INSTANCE.getFeeds().isEnabled(OobeSettings.ConfigKeys.SCROLL_FTUE_ENABLED)
				&& !scrollFtue.wasSeenByUser() && hasNextFeed()) {
			scrollFtue.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Marks the scroll as click driven, so the hide that follows reports "click";
					// a list 1200 px high scrolls down 600 px.
					scrollSource = "click";
					recyclerView.smoothScrollBy(0, recyclerView.getHeight()/2);
				}
			});
			scrollFtue.playScrollHint();
		}
	}

	private boolean hasNextFeed() {
		// True when the last fully visible position is before the final item, e.g. 10 items with
		// position 6 last visible gives 6 < 9.
		return layoutManager.findLastCompletelyVisibleItemPosition() < adapter.getItemCount()-1;
	}
}
